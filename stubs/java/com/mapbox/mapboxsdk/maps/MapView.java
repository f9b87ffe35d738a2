// Stand-in for the Mapbox (MapLibre) Android map renderer: the map view. It draws no tiles, only a solid placeholder
// colour; its map is handed out asynchronously on the main looper, as the real view does.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MapboxMap map;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(170, 211, 223));
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new MapboxMap();
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(() -> {
            if (!destroyed && map != null) {
                callback.onMapReady(map);
            }
        });
    }

    public void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
