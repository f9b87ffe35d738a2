package app.quake;

import android.util.Log;

import com.zenlalor.epicentra.SeismicMonitoringService;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

// Socket event listeners helper
public final class EarthquakeAlertListener implements Emitter.Listener {

    private static final String TAG = "SeismicMonitoring";

    public final SeismicMonitoringService service;

    public EarthquakeAlertListener(SeismicMonitoringService service) {
        this.service = service;
    }

    @Override
    public void call(Object... args) {
        try {
            // args[0] must be a JSONObject. Missing arguments or any other type throw, and the error
            // is only logged.
            JSONObject data = (JSONObject) args[0];
            Log.w(TAG, "🚨 EARTHQUAKE ALERT: " + data.toString());
            // Alert handling is delegated; this listener only unpacks and logs.
            SeismicMonitoringService.handleEarthquakeAlert(service, data);
        } catch (Exception e) {
            Log.e(TAG, "Error handling earthquake alert", e);
        }
    }
}
