/*
 * When the socket connects, marks the monitoring service as connected and registers the device.
 * Registration emits a register event over the service's socket, carrying the device's Android ID.
 */
package app.quake;

import android.provider.Settings;
import android.util.Log;

import com.zenlalor.epicentra.SeismicMonitoringService;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

// Socket event listeners
public final class DeviceRegistrationListener implements Emitter.Listener {

    private static final String TAG = "SeismicMonitoring";

    public final SeismicMonitoringService service;

    public DeviceRegistrationListener(SeismicMonitoringService service) {
        this.service = service;
    }

    @Override
    public void call(Object... args) {
        // Set before registering, so the flag reads connected even if registration then throws.
        service.connected = true;
        Log.d(TAG, "✅ Connected to seismic monitor server");
        registerDevice();
    }

    private void registerDevice() {
        try {
            String deviceId = Settings.Secure.getString(
                    service.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );

            JSONObject registration = new JSONObject();
            registration.put("deviceId", deviceId);
            service.socket.emit("register", registration);

            Log.d(TAG, "📱 Device registered: " + deviceId);

        } catch (Exception e) {
            // Failures are only logged, the service stays marked as connected, and registration is
            // not retried here.
            Log.e(TAG, "❌ Failed to register device", e);
        }
    }
}
