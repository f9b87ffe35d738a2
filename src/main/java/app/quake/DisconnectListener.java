/*
 * Clears the service's connected flag when the socket disconnects and logs the event; the
 * registration listener sets the same flag on connect.
 */
package app.quake;

import android.util.Log;

import com.zenlalor.epicentra.SeismicMonitoringService;

import io.socket.emitter.Emitter;

public final class DisconnectListener implements Emitter.Listener {

    private static final String TAG = "SeismicMonitoring";

    public final SeismicMonitoringService service;

    public DisconnectListener(SeismicMonitoringService service) {
        this.service = service;
    }

    @Override
    public void call(Object... args) {
        service.connected = false;
        Log.d(TAG, "❌ Disconnected from seismic monitor server");
    }
}
