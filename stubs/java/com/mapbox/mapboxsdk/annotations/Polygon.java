// Stand-in for the Mapbox (MapLibre) Android map renderer: a polygon on the map, whose outline can be replaced.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private List<LatLng> points;
    private final int fillColor;
    private final int strokeColor;

    public Polygon(List<LatLng> points, int fillColor, int strokeColor) {
        this.points = new ArrayList<>(points);
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }
}
