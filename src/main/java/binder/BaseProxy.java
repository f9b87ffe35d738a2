package binder;

import android.os.IBinder;

/**
 * Proxy to a remote service: its interface descriptor and the binder calls are sent to.
 */
public class BaseProxy {
    public final String descriptor;
    public final IBinder remote;

    public BaseProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }
}
