/*
 * Two platform helpers: one moves the persistent sensor service into the foreground with
 * notification id 7777 under the special-use type, and the other turns on TLS session tickets for
 * a socket.
 */
package app.quake;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.net.ssl.SSLSockets;

import com.zenlalor.epicentra.PersistentSensorService;

import javax.net.ssl.SSLSocket;

public abstract class ServiceUtils {
    public static void startForegroundNotification(PersistentSensorService service, Notification notification) {
        service.startForeground(7777, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static void enableSessionTickets(SSLSocket socket) {
        SSLSockets.setUseSessionTickets(socket, true);
    }
}
