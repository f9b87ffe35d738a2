/*
 * Proxy whose only code passes a remote binder and descriptor to BaseProxy.
 */
package service;

import android.os.IBinder;

import binder.BaseProxy;

public class ServiceProxy extends BaseProxy {
    public ServiceProxy(IBinder remote, String descriptor) {
        super(remote, descriptor);
    }
}
