/*
 * Fills the epicenter map once its style has loaded. It adds the epicenter marker, adds a user
 * marker when both user coordinates are present, draws three rings and flies the camera in. It
 * then starts the ring pulse on the main thread. Any exception is printed and swallowed, so setup
 * can stop partway.
 */
package app.quake;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Style;

public final class StyleLoadedCallback implements Style.OnStyleLoaded {
    public final EpicenterMapView view;

    public StyleLoadedCallback(EpicenterMapView epicenterMapView) {
        this.view = epicenterMapView;
    }

    @Override
    public final void onStyleLoaded(Style style) {
        try {
            LatLng latLng = new LatLng(view.epicenterLatitude, view.epicenterLongitude);
            view.map.addMarker(new MarkerOptions().position(latLng).title("⚠️ Deprem Merkezi"));
            Double userLatitude = view.userLatitude;
            if (userLatitude != null && view.userLongitude != null) {
                view.map.addMarker(new MarkerOptions().position(new LatLng(userLatitude.doubleValue(), view.userLongitude.doubleValue())).title("📍 Konumunuz"));
            }
            for (int i = 0; i < 3; i++) {
                // Each ring takes its radius from radii at the same index; the transparent fill
                // and the mostly opaque red stroke draw outlines only.
                view.rings[i] = view.map.addPolygon(new PolygonOptions().addAll(EpicenterMapView.circlePoints(latLng, view.radii[i])).fillColor(Color.TRANSPARENT).strokeColor(Color.argb(200, 255, 0, 0)));
            }
            view.map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(15.5d).tilt(60.0d).bearing(0.0d).build()), 2000);
            // The handler and runnable are stored on the view before posting, so both stay
            // reachable from it.
            Handler handler = new Handler(Looper.getMainLooper());
            view.handler = handler;
            RingPulseTask pulseRunnable = new RingPulseTask(11, view);
            view.pulseRunnable = pulseRunnable;
            handler.post(pulseRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
