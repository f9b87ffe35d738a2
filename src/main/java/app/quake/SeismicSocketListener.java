/*
 * Socket event listener that passes the raw event arguments to static sensor-service handlers
 * chosen by type: 0 for disconnection, 1 for an incoming alert, and any other value for report
 * confirmation. It holds no service reference.
 */
package app.quake;

import com.zenlalor.epicentra.SeismicSensorService;

import io.socket.emitter.Emitter;

public final class SeismicSocketListener implements Emitter.Listener {

    public final int type;

    public SeismicSocketListener(int type) {
        this.type = type;
    }

    @Override
    public final void call(Object... objArr) {
        switch (this.type) {
            case 0:
                SeismicSensorService.onSocketDisconnected(objArr);
                return;
            case 1:
                SeismicSensorService.onAlertReceived(objArr);
                return;
            default:
                SeismicSensorService.onReportConfirmed(objArr);
                return;
        }
    }
}
