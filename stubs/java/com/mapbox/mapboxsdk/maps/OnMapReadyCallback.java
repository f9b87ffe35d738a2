// Stand-in for the Mapbox (MapLibre) Android map renderer: the callback a MapView hands its map to.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
