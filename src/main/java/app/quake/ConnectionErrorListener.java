/*
 * Logs a socket connection error at error level, printing every argument the event delivers, and
 * changes no state.
 */
package app.quake;

import android.util.Log;

import io.socket.emitter.Emitter;

import java.util.Arrays;

public final class ConnectionErrorListener implements Emitter.Listener {

    private static final String TAG = "SeismicMonitoring";

    @Override
    public void call(Object... args) {
        Log.e(TAG, "❌ Connection error: " + Arrays.toString(args));
    }
}
