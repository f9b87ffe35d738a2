package app.quake;

import android.util.Log;

import com.zenlalor.epicentra.SeismicMonitoringService;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

public final class ReportConfirmationListener implements Emitter.Listener {

    private static final String TAG = "SeismicMonitoring";

    public final SeismicMonitoringService service;

    public ReportConfirmationListener(SeismicMonitoringService service) {
        this.service = service;
    }

    @Override
    public void call(Object... args) {
        try {
            // The payload must be a JSONObject containing "message". If either fails, the error is
            // logged and no thank-you notification is shown.
            JSONObject data = (JSONObject) args[0];
            Log.d(TAG, "✅ Report confirmed: " + data.getString("message"));
            SeismicMonitoringService.showThankYouNotification(service, data);
        } catch (Exception e) {
            Log.e(TAG, "Error handling report confirmation", e);
        }
    }
}
