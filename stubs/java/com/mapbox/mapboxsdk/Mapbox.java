// Stand-in for the Mapbox (MapLibre) Android map renderer: the SDK entry point, set up once with the application context.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;

    private final Context context;

    private Mapbox(Context context) {
        this.context = context;
    }

    public static synchronized Mapbox getInstance(Context context) {
        if (instance == null) {
            instance = new Mapbox(context.getApplicationContext());
        }
        return instance;
    }

    public static Context getApplicationContext() {
        return instance != null ? instance.context : null;
    }
}
