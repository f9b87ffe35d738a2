package com.google.android.gms.common.internal;

/**
 * Client whose m() returns the service proxy a remote call goes through.
 */
public abstract class a_2 {
    public abstract Object m();
}
