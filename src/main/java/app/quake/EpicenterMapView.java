/*
 * Map view centered on an earthquake epicenter. The constructor records the epicenter and the
 * optional user location, then creates the map and requests it asynchronously. StyleLoadedCallback
 * reads these fields to add markers, fill the three ring slots from radii and start the pulse.
 * circlePoints supplies the ring outlines.
 */
package app.quake;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;

public final class EpicenterMapView extends FrameLayout {

    public MapboxMap map;

    public Handler handler;

    public RingPulseTask pulseRunnable;

    public final Polygon[] rings;

    public final double[] radii;

    public final double epicenterLatitude;

    public final double epicenterLongitude;

    public Double userLatitude;

    public Double userLongitude;

    public final MapView mapView;

    public EpicenterMapView(Context context, double epicenterLatitude, double epicenterLongitude, Location location) {
        super(context);
        this.rings = new Polygon[3];
        // Ring radii in kilometres, one per slot of rings.
        this.radii = new double[]{10.0d, 40.0d, 70.0d};
        this.epicenterLatitude = epicenterLatitude;
        this.epicenterLongitude = epicenterLongitude;
        if (location != null) {
            this.userLatitude = Double.valueOf(location.getLatitude());
            this.userLongitude = Double.valueOf(location.getLongitude());
        }
        // The map library is initialized before the MapView is built; onCreate gets null because
        // there is no saved state to restore.
        Mapbox.getInstance(context);
        this.mapView = new MapView(context);
        this.mapView.onCreate(null);
        this.mapView.getMapAsync(new MapReadyCallback(this));
        addView(this.mapView);
    }

    // 65 points on a circle of radiusKm around latLng (6371 km = earth radius)
    public static ArrayList circlePoints(LatLng latLng, double radiusKm) {
        ArrayList arrayList = new ArrayList();
        // Letting i reach 64 makes the last angle 360 degrees, which repeats the first point and
        // closes the polygon; angle 0 lies due east. Kilometres divided by 6371 give radians of
        // arc, and 57.2958 converts them to degrees. The east offset is also divided by the cosine
        // of the latitude, because longitude degrees shrink away from the equator. Example: 10 km
        // gives about 0.090 degrees, and at latitude 60 the east offset doubles to about 0.180.
        for (int i = 0; i <= 64; i++) {
            double radians = Math.toRadians((i * 360.0d) / 64);
            double cos = Math.cos(radians) * radiusKm;
            double latitude = Math.sin(radians) * radiusKm / 6371.0d * 57.29577951308232d + latLng.getLatitude();
            double longitude = latLng.getLongitude();
            double pointLongitude = cos / 6371.0d * 57.29577951308232d / Math.cos(Math.toRadians(latLng.getLatitude())) + longitude;
            arrayList.add(new LatLng(latitude, pointLongitude));
        }
        return arrayList;
    }
}
