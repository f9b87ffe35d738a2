/*
 * Builds a JSON body keyed by the device's ANDROID_ID and POSTs it to the backend on whatever
 * thread runs the task. Type 12 treats the value as an FCM token and, after a 200 or 201 reply,
 * stores it on the activity. Any other type treats the value as a Location and sends it with the
 * token stored there. The private post opens the request through the public post, reads the status
 * and disconnects, and any exception is logged and swallowed.
 */
package work;

import android.location.Location;
import android.provider.Settings;
import android.util.Log;

import com.zenlalor.epicentra.MainActivity;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads to the backend off the main thread: type 12 the FCM token (a String), type 13 a
 * location (a Location), sent with the token that MainActivity.locationReporter holds.
 */
public final class TokenUploadTask implements Runnable {

   private static final String TAG = "MainActivity";

   public final int type;
   public final MainActivity activity;
   public final Object value;

   public TokenUploadTask(MainActivity activity, int type, Object value) {
      this.type = type;
      this.activity = activity;
      this.value = value;
   }

   @Override
   public final void run() {
      try {
         JSONObject body = new JSONObject();
         body.put("deviceId", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
         // Only 12 is matched, so every other type, not just 13, takes the location branch.
         switch (this.type) {
            case 12: {
               String token = (String) this.value;
               body.put("token", token);
               body.put("platform", "android");
               if (post("/fcm-token", body)) {
                  // From now on each location update is uploaded with this token
                  activity.locationReporter = token;
                  Log.d(TAG, "✅ FCM token sent to backend");
               }
               return;
            }
            default: {
               Location location = (Location) this.value;
               // Reads the token a successful type-12 upload stored, so a token upload should
               // succeed before locations are sent.
               body.put("token", activity.locationReporter);
               body.put("latitude", location.getLatitude());
               body.put("longitude", location.getLongitude());
               body.put("accuracy", location.getAccuracy());
               // This is the send time in epoch milliseconds, not the fix time of the Location.
               body.put("timestamp", System.currentTimeMillis());
               if (post("/location", body)) {
                  Log.d(TAG, "📍 Location sent to backend");
               }
               return;
            }
         }
      } catch (Exception e) {
         // Failed casts, JSON errors, timeouts and network errors all end here; the caller is told
         // nothing.
         Log.e(TAG, "❌ Upload to backend failed", e);
      }
   }

   /**
    * Uses 10000 ms for both connect and read timeouts. Only 200 and 201 count as success, so a 204
    * or a redirect returns false.
    */
   private static boolean post(String path, JSONObject body) throws Exception {
      HttpURLConnection conn = post(path, body, 10000);
      int responseCode = conn.getResponseCode();
      conn.disconnect();
      Log.d(TAG, "Backend " + path + " response: " + responseCode);
      return responseCode == 200 || responseCode == 201;
   }

   /**
    * POSTs a JSON body to the backend's /api (address through the epicentra.host setting).
    */
   public static HttpURLConnection post(String path, JSONObject body, int timeout) throws Exception {
      // The host comes from the epicentra.host system property, with a fixed fallback; port 3009
      // and the /api prefix are always added.
      URL url = new URL("http://" + System.getProperty("epicentra.host", "203.0.113.10") + ":3009/api" + path);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setDoOutput(true);
      conn.setConnectTimeout(timeout);
      conn.setReadTimeout(timeout);
      // The body is written as UTF-8 and the stream closed before returning, so callers only read
      // the response and disconnect.
      OutputStream os = conn.getOutputStream();
      os.write(body.toString().getBytes("UTF-8"));
      os.close();
      return conn;
   }
}
