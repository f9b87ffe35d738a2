/*
 * Fine location, coarse location and notification posting, the runtime permissions grouped in one
 * array.
 */
package app.quake;

public abstract class Permissions {
    public static final String[] PERMISSIONS = new String[]{
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.POST_NOTIFICATIONS"
    };
}
