package mobilepay;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import mp.lib.model.BillingClient;
import payment.lib.Logger;
import payment.lib.UriUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Merges one ended session with the sessions saved earlier. It then either uploads them all or
 * writes them back to the cache file. The statistics server's base address is a setting read as
 * BillingClient reads its own: the system property or the application meta-data "mobilepay.stats.url",
 * by default https://stats.example/; the sessions go to api/v1/in-app/android.json below it.
 */
final class SendStatisticsTask implements Runnable {

    public static final String STATS_URL_SETTING = "mobilepay.stats.url";

    public final File cacheDir;
    public final JSONObject statistics;
    public final Context context;

    public SendStatisticsTask(File cacheDir, JSONObject statistics, Context context) {
        this.cacheDir = cacheDir;
        this.statistics = statistics;
        this.context = context;
    }

    @Override
    public void run() {
        byte[] toSave;
        // Read once, this value decides both whether old data is loaded and whether the file is
        // deleted after a successful upload.
        boolean statisticsExists = new File(cacheDir, Statistics.getSessionFileName()).exists();
        try{

            JSONArray jsonArray;
            if(statisticsExists){
                jsonArray = Statistics.loadStatistics(new File(cacheDir, Statistics.getSessionFileName()));
            }else{
                jsonArray = new JSONArray();
            }
            // Appending at the end keeps the array oldest first, which the 100-entry cap in
            // loadStatistics relies on.
            jsonArray.put(jsonArray.length(), statistics);

            // If building the JSON or compressing it fails, the task returns and this session is
            // lost.
            toSave = Statistics.compress(jsonArray.toString());

        }catch (JSONException e){
            Logger.logger.error("Statistics: Exception while creating final JSON");
            return;

        } catch (IOException e) {
            Logger.logger.error("Statistics: Exception while compressing final JSON");
            return;
        }
        if(Statistics.isNetworkAvailable(context)){
            Logger.logger.debug("network available, prepare sending");
            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
            HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
            // The connect timeout is 10 s and the wait for data is 5 s.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            HttpClientParams.setRedirecting(httpParams, true);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            String base = BillingClient.getBaseUrl(context, STATS_URL_SETTING);
            String urlString = UriUtils.builderFor(base != null ? base : "https://stats.example/").appendPath("api").appendPath("v1").appendPath("in-app").appendPath("android.json").build().toString();
            Logger.logger.debug("sending wutlar session to " + urlString);
            HttpPost post = new HttpPost(urlString);
            post.addHeader("Content-Type", "application/json");
            // The body is already gzip bytes from compress, and this header tells the server to
            // inflate it.
            post.addHeader("Content-Encoding", "gzip");
            ByteArrayEntity byteArrayEntity = new ByteArrayEntity(toSave);
            post.setEntity(byteArrayEntity);
            try {
                HttpResponse httpResponse = httpClient.execute(post);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // Only a 200 counts as delivered. The saved file, whose contents were part of this
                // upload, is then deleted; any other answer keeps the merged array for the next run.
                if(statusCode == 200){
                    Logger.logger.debug("Data sent");
                    if(statisticsExists){//if data already exists on disk - delete it, send successful
                        if(!new File(cacheDir, Statistics.getSessionFileName()).delete()){
                            Logger.logger.error("Statistics: could not delete data on disk");
                        }
                    }

                }else{
                    Statistics.saveData(toSave, cacheDir);
                }
            } catch (IOException e) {
                // Both a network error and a missing connection write the merged array, old
                // sessions plus this one, so the next run sends them again.
                Statistics.saveData(toSave, cacheDir);
            } finally {
                // Closes the client's connections, with any answer body left unread.
                httpClient.getConnectionManager().shutdown();
            }
        }else{
            Statistics.saveData(toSave, cacheDir);
        }
    }
	
}
