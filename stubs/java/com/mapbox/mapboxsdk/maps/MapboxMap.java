// Stand-in for the Mapbox (MapLibre) Android map renderer: the map controller. It keeps the style, markers, polygons and
// camera it is given so they can be read back; nothing is rendered.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private CameraPosition cameraPosition;
    private Style style;

    MapboxMap() {
    }

    // The style loads asynchronously; the callback runs on the main looper once it is in place.
    public void setStyle(final String uri, final Style.OnStyleLoaded callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            style = new Style(uri);
            if (callback != null) {
                callback.onStyleLoaded(style);
            }
        });
    }

    public Style getStyle() {
        return style;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options.getPoints(), options.getFillColor(), options.getStrokeColor());
        polygons.add(polygon);
        return polygon;
    }

    // The camera ends at the update's position; the stand-in skips the animation in between.
    public void animateCamera(CameraUpdate update, int durationMs) {
        cameraPosition = update.getCameraPosition(this);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polygon> getPolygons() {
        return polygons;
    }
}
