/*
 * Static helpers that read telephony, connectivity, settings and screen configuration from system
 * services. Missing services give neutral answers such as "", null, "none" or false, and
 * permission failures on the phone number or subscriber id give null. getCarrierCode builds on
 * getCarrierId, which prefers the network operator and falls back to the SIM operator.
 */
package payment.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * What the device tells about its SIM, mobile network and data connection.
 */
public class CarrierInfo {

    /**
     * The mobile country and network codes of the network the device is on, or of its SIM when the
     * network gives none. Empty codes when neither is known.
     */
    public static CarrierCode getCarrierCode(Context context) {
        String operator = getCarrierId(context);
        // A usable id has three mcc digits plus at least one mnc digit, so "310260" splits into
        // "310" and "260"; anything shorter gives empty codes.
        if (operator.length() < 4) {
            return new CarrierCode("", "");
        }
        return new CarrierCode(operator.substring(0, 3), operator.substring(3));
    }

    /**
     * The numeric operator id (mcc followed by mnc), or "" when unknown.
     */
    public static String getCarrierId(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        if (tm == null) {
            return "";
        }
        // The network operator can be empty, for example with no signal, and the SIM operator is
        // used then.
        String operator = tm.getNetworkOperator();
        if (TextUtils.isEmpty(operator)) {
            operator = tm.getSimOperator();
        }
        return operator == null ? "" : operator;
    }

    /**
     * The type name of the active connection ("WIFI", "MOBILE", ...), or "none".
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // The name comes from NetworkInfo.getTypeName, for example "WIFI" or "MOBILE".
        return info == null ? "none" : info.getTypeName();
    }

    /**
     * The SIM's phone number, or null when it is unknown or may not be read.
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        try {
            return tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static int getSimState(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        // A device without telephony reports unknown, the same as an unreadable SIM.
        return tm == null ? TelephonyManager.SIM_STATE_UNKNOWN : tm.getSimState();
    }

    /**
     * The subscriber id of the SIM, or null when it is unknown or may not be read.
     */
    public static String getUserId(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        try {
            return tm == null ? null : tm.getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean hasDataConnection(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // An active network that is still connecting counts as no connection.
        return info != null && info.isConnected();
    }

    public static boolean isAirplaneModeOn(Context context) {
        // Read as 0 when the setting is missing; any non-zero value means airplane mode is on.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * True when the active connection goes through the mobile network.
     */
    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A device with a SIM whose active connection is Wi-Fi gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isRoaming(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        return tm != null && tm.isNetworkRoaming();
    }

    public static boolean isTablet(Context context) {
        // Only the size bits of screenLayout are kept, so both large and xlarge screens count as
        // tablets.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        // getSystemService may give null, for example where telephony is absent, and every caller
        // checks for it.
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * Immutable pair of mcc and mnc strings; empty strings mean the carrier is unknown.
     */
    public static class CarrierCode {
        private final String mcc;
        private final String mnc;

        public CarrierCode(String mcc, String mnc) {
            this.mcc = mcc;
            this.mnc = mnc;
        }

        public String getMcc() {
            return mcc;
        }

        public String getMnc() {
            return mnc;
        }
    }
}
