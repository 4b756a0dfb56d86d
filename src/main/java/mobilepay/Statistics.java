package mobilepay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import payment.lib.CarrierInfo;
import payment.lib.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects analytics for one session at a time in static fields. startSession builds a JSON object
 * with an empty event list "l" and a device info object "i". logEvent and logEventWithParams
 * append timestamped events, and addParam adds keys to the info. endSession detaches the session
 * and hands it to a SendStatisticsTask thread. Sessions that are not delivered are kept
 * gzip-compressed in one cache file, written by saveData and read by loadStatistics. All state is
 * shared by every caller, and the enabled flag gates each public method that touches the session.
 */
public class Statistics{

    /**
     * Private and never assigned in this class, so it stays true and the gated methods always run.
     */
    private static boolean enabled = true;
    /**
     * Cache for getApkSource; a null result is not remembered, so the manifest lookup repeats on
     * every call until a code is found.
     */
    private static String apkSource = null;
    /**
     * The current session, or null before startSession, after endSession, or after a failed start.
     */
    private static JSONObject session;
    /**
     * The single file under the cache directory that holds all unsent sessions as one
     * gzip-compressed JSON array.
     */
    private static String sessionFileName = "session-data.file";
    /**
     * Looked up by alphabetChar; an index outside 0..35 maps to '_'.
     */
    private static char[] alphabet = {'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R',
            'S','T','U','V','W','X','Y','Z','0','1','2','3','4','5','6','7','8','9'};

    public static String getSessionFileName() {
        return sessionFileName;
    }
    //gzip-compress a string
    public static byte[] compress(String json) throws IOException{
        return gzipCompress(json);
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reads the modification time of AndroidManifest.xml inside the installed APK. A
     * three-character code is built only when that time falls in February 2002 (month index 1).
     * Any other time gives null, and so does any exception, such as a missing entry.
     */
    public static String getApkSource(Context context){
        if(apkSource == null){
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                ZipFile zf = new ZipFile(ai.sourceDir);
                ZipEntry ze = zf.getEntry("AndroidManifest.xml");
                long time = ze.getTime();
                zf.close();
                gregorianCalendar.setTime(new Date(time));
                if(gregorianCalendar.get(Calendar.YEAR) == 2002 && gregorianCalendar.get(Calendar.MONTH) == 1){
                    // The characters come from the seconds halved, the day of month minus 1 and
                    // the minute, each looked up in alphabet; minute 40 lies past index 35 and
                    // becomes '_'.
                    apkSource = new String(new char[]{alphabetChar(gregorianCalendar.get(Calendar.SECOND) / 2), alphabetChar(gregorianCalendar.get(Calendar.DAY_OF_MONTH) - 1), alphabetChar(gregorianCalendar.get(Calendar.MINUTE))});
                }else{
                    apkSource = null;
                }
            } catch (Exception e) {
                Logger.logger.warn("getApkSource", e);
                apkSource = null;
            }
        }
        return apkSource;
    }

    /**
     * Builds the "i" object: library version and build tag, timestamp, device and OS details,
     * package and installer, locale, screen size, carrier and SIM data, the phone number when one
     * can be read, and several feature flags.
     */
    private static JSONObject buildSessionInfo(Context context) throws JSONException{
        JSONObject sessionInfo = new JSONObject();
        sessionInfo.put("src", getApkSource(context));
        sessionInfo.put("v", "9.1");
        // The tag is the constant "2-o". It does not match plain digits, so "b" becomes "2". Of
        // the suffix checks below only "-o" matches, which gives plugin "OpenIAB".
        if("2-o".matches("[0-9]{1,3}")){
            sessionInfo.put("b", "2-o");
            sessionInfo.put("plugin", JSONObject.NULL);
        }else{
            sessionInfo.put("b", "2-o".substring(0, 1));
            if("2-o".matches("[0-9]{1,3}-c")){
                sessionInfo.put("plugin", "corona");
            }
            if("2-o".matches("[0-9]{1,3}-m")){
                sessionInfo.put("plugin", "marmalade");
            }
            if("2-o".matches("[0-9]{1,3}-u")){
                sessionInfo.put("plugin", "unity");
            }
            if("2-o".matches("[0-9]{1,3}-o")){
                sessionInfo.put("plugin", "OpenIAB");
            }
        }
        sessionInfo.put("ts", System.currentTimeMillis());
        sessionInfo.put("d", false);
        sessionInfo.put("brand", Build.BRAND);
        sessionInfo.put("model", Build.MODEL);
        sessionInfo.put("android", Build.VERSION.RELEASE);
        sessionInfo.put("android id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        sessionInfo.put("package", context.getPackageName());
        String installer = getInstallerPackage(context);
        // Putting a plain null would remove the key, so JSONObject.NULL keeps "installer" present;
        // the same holds for "phone number" below.
        sessionInfo.put("installer", installer == null ? JSONObject.NULL : installer);
        sessionInfo.put("locale", context.getResources().getConfiguration().locale.toString());
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int sw, sh;
        Point point = new Point();
        // Display.getSize exists from API 13; older versions fall back to the Display width and
        // height getters.
        if(android.os.Build.VERSION.SDK_INT >= 13){
            wm.getDefaultDisplay().getSize(point);
            sw = point.x;
            sh = point.y;
        }else{
            Display display = wm.getDefaultDisplay();
            sw = display.getWidth();
            sh = display.getHeight();
        }
        sessionInfo.put("scw", sw);
        sessionInfo.put("sch", sh);
        CarrierInfo.CarrierCode carrierCode = CarrierInfo.getCarrierCode(context);
        sessionInfo.put("mcc", carrierCode.getMcc());
        sessionInfo.put("mnc", carrierCode.getMnc());
        sessionInfo.put("sim", CarrierInfo.getSimState(context));
        sessionInfo.put("tablet", CarrierInfo.isTablet(context));
        // The number is read once for this flag and again for the stored value when it is not
        // empty.
        boolean msisdn = !TextUtils.isEmpty(CarrierInfo.getPhoneNumber(context));
        sessionInfo.put("msisdn", msisdn);
        sessionInfo.put("phone number", msisdn ? CarrierInfo.getPhoneNumber(context) : JSONObject.NULL);
        sessionInfo.put("user id", CarrierInfo.getUserId(context));
        sessionInfo.put("network", CarrierInfo.getNetworkType(context));
        sessionInfo.put("nfc", hasFeature(context, PackageManager.FEATURE_NFC));
        sessionInfo.put("telephony", hasFeature(context, PackageManager.FEATURE_TELEPHONY));
        sessionInfo.put("brc", MpUtils.isPaymentBroadcastEnabled(context));
        return sessionInfo;
    }

    private static String getInstallerPackage(Context context){
        String pckgName = context.getPackageName();
        return context.getPackageManager().getInstallerPackageName(pckgName);
    }

    /**
     * Wraps readSavedStatistics, so a missing, unreadable or malformed file returns an empty array
     * instead of throwing.
     */
    public static JSONArray loadStatistics(File file){
        return readSavedStatistics(file);
    }

    /**
     * Clears the shared session before the upload thread starts, so events logged afterwards are
     * ignored until startSession runs again. With no session open it only logs a warning.
     */
    public static void endSession(Context context){
        if(enabled){
            // The local reference keeps the object for the upload thread after the static field is
            // cleared.
            JSONObject session = Statistics.session;
            if(session != null){
                File cacheDir = context.getCacheDir();
                Statistics.session = null;
                new Thread(new SendStatisticsTask(cacheDir, session, context)).start();
            }else{
                Logger.logger.warn("Statistics: session isn't started, endSession was ignored.");
            }
        }
    }

    /**
     * Replaces the cache file's contents with data, so the caller must pass every session that
     * should be kept.
     */
    public static void saveData(byte[] data, File cacheDir){
        writeToDisk(data, cacheDir);
    }

    /**
     * Replaces any session still open without sending it. If building the info fails, session
     * stays null and later events are dropped with a warning.
     */
    public static void startSession(Context context){
        if(enabled){
            session = new JSONObject();
            try {
                session.put("l", new JSONArray());
                session.put("i", buildSessionInfo(context));
            } catch (JSONException e) {
                Logger.logger.warn("Statistics: Error while starting session", e);
                session = null;
            }
        }
    }

    /**
     * Encodes the string as UTF-8 and gzips it in memory; the buffer is only pre-sized to the
     * string length and grows as needed.
     */
    private static byte[] gzipCompress(String str) throws IOException{
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        gzipOutputStream.write(str.getBytes("UTF8"));
        // Closing finishes the gzip stream and writes its trailer, so the bytes are taken only
        // after this call.
        gzipOutputStream.close();
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        return byteArray;
    }

    /**
     * Reads the whole file, gunzips it and parses a JSON array of sessions. Any IO or parse error,
     * including a missing file, yields an empty array. The next merged array then overwrites that
     * file without the unreadable data.
     */
    private static JSONArray readSavedStatistics(File file){
        java.io.FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try{
            fileInputStream = new java.io.FileInputStream(file);
            int n;
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while ((n = fileInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, n);
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            String json = gunzipToString(byteArray);
            // Input that decompresses to nothing gives an empty array instead of a parse error.
            if(json.length() > 0){
                JSONArray output = new JSONArray(json);
                //if more than 100 sessions, drop the oldest one
                if(output.length() > 100){
                    JSONArray spaceArray = new JSONArray();
                    // Copying from index 1 drops exactly one entry: 101 saved sessions become 100,
                    // and 150 would become 149.
                    for (int i = 1; i < output.length(); i++) {
                        spaceArray.put(spaceArray.length(), output.get(i));
                    }
                    output = spaceArray;
                }
                return output;
            }else{
                return new JSONArray();
            }
        }catch(IOException e){
            Logger.logger.warn("IO exception while loading saved statistics.", e);
            return new JSONArray();
        }catch(JSONException e){
            Logger.logger.warn("Can't parse saved statistics.", e);
            return new JSONArray();
        }finally{
            if(fileInputStream != null){
                try {
                    fileInputStream.close();
                } catch (IOException e1) {
                    Logger.logger.warn("Statistics: Error closing a stream.", e1);
                }
            }
            if(byteArrayOutputStream != null){
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e1) {
                    Logger.logger.warn("Statistics: Error closing a stream.", e1);
                }
            }
        }
    }

    /**
     * Same as logEventWithParams with an empty parameter map.
     */
    public static void logEvent(String event){
        logEventWithParams(event, new Hashtable<String, String>());
    }

    @SuppressWarnings("rawtypes")
    public static void logEventWithParams(String event, Map params){
        if(enabled){
            if(session != null){
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("p", new JSONObject(params));
                    jsonObject.put("ts", System.currentTimeMillis());
                    jsonObject.put("e", event);
                    session.getJSONArray("l").put(jsonObject);
                } catch (JSONException e) {
                    Logger.logger.error("Statistics: Error while adding event " + event + ", " + e);
                }
            }else{
                Logger.logger.warn("Statistics: Event " + event + " was ignored, session isn't started.");
            }
        }
    }

    /**
     * Adds a key to the session info. putOpt skips a null key or value, and a missing session
     * shows up as a NullPointerException that is caught and logged.
     */
    public static void addParam(String key, Object value){
        if(enabled){
            try {
                session.getJSONObject("i").putOpt(key, value);
            } catch (JSONException e) {
                Logger.logger.error("Statistics: Error while adding param " + key + "=" + value);
            } catch (NullPointerException e){
                Logger.logger.warn("Statistics: Can't add parameter " + key + ", session isn't started.");
            }
        }
    }

    /**
     * Inflates gzip bytes in 64-byte reads and decodes the result as UTF-8; input that is not
     * valid gzip throws IOException to the caller.
     */
    private static String gunzipToString(byte[] array) throws IOException{
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
        GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream);
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        byte[] buf = new byte[64];
        int n;
        while ((n = gzipInputStream.read(buf)) != -1) {
            builder.write(buf, 0, n);
        }
        gzipInputStream.close();
        byteArrayInputStream.close();
        return builder.toString("UTF8");
    }

    /**
     * Maps 0..25 to A-Z and 26..35 to the digits 0-9, so 26 gives '0'; any other index gives '_'.
     */
    private static char alphabetChar(int i){
        char alpha = '_';
        if(i >= 0 && i < alphabet.length)
            alpha = alphabet[i];
        return alpha;
    }

    /**
     * Asks the package manager whether the device declares the given system feature.
     */
    private static boolean hasFeature(Context context, String feature){
        return context.getPackageManager().hasSystemFeature(feature);
    }

    /**
     * FileOutputStream truncates the session file before writing, and the stream is closed even on
     * error. A failed write is only logged, and the data is lost.
     */
    private static void writeToDisk(byte[] finalJSON, File cacheDir){
        Logger.logger.debug("writing statistics data to disk");
        try (FileOutputStream outputStream = new FileOutputStream(new File(cacheDir, sessionFileName))) {
            outputStream.write(finalJSON);
        } catch (FileNotFoundException e) {
            Logger.logger.error("Statistics: FileNotFoundException while writing JSON to disk");
        } catch (IOException e) {
            Logger.logger.error("Statistics: IOException while writing JSON to disk");
        }
    }

}
