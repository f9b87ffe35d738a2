package app.handler;

import android.os.Handler;

/**
 * Holds the asynchronous handler HandlerCompat builds on the main looper.
 */
public final class MainThreadHandler {
    public final Handler handler;

    public MainThreadHandler(Handler handler) {
        this.handler = handler;
    }
}
