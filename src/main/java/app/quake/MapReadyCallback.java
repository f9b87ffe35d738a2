package app.quake;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

public final class MapReadyCallback implements OnMapReadyCallback {
    public final EpicenterMapView view;

    public MapReadyCallback(EpicenterMapView epicenterMapView) {
        this.view = epicenterMapView;
    }

    @Override
    public final void onMapReady(MapboxMap map) {
        // The map is kept on the view; the markers and rings are drawn once the style has loaded.
        view.map = map;
        map.setStyle("https://demotiles.maplibre.org/style.json", new StyleLoadedCallback(view));
    }
}
