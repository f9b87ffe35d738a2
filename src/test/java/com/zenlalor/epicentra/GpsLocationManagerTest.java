/*
 * Checks which position the location tracker puts into a seismic report: a fixed fallback when
 * permission is denied, a cached fix while it is young, a fresh last location once the cache is
 * stale, and the cache again when the fresh request fails. Setup builds a monitoring service and
 * swaps its socket for one that records the first argument of every emit instead of sending it.
 * reportedLatitude drives the path from tracker to sender to socket and reads the newest recorded
 * payload.
 */
package com.zenlalor.epicentra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import app.quake.GpsLocationManager;
import app.quake.SeismicReportSender;

import com.google.android.gms.location.FailingLocationClient;

import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class GpsLocationManagerTest extends ServiceRig {
    /**
     * Grows across calls within a test, so get(0) is the first report and the last element is the
     * newest.
     */
    private final List<Object> emitted = new ArrayList<>();
    private SeismicMonitoringService service;
    private GpsLocationManager tracker;

    @Before
    public void monitor() {
        service = Robolectric.buildService(SeismicMonitoringService.class).create().get();
        // The socket the service created is closed before it is replaced, so it is not left open.
        service.socket.close();
        service.socket = new Socket(new Manager(), "/", null) {
            @Override
            public Emitter emit(String event, Object... args) {
                emitted.add(args[0]);
                return this;
            }
        };
        tracker = service.locationTracker;
    }

    /** Latitude of the report the tracker's location makes the sender emit. */
    private double reportedLatitude() throws Exception {
        tracker.requestLocation(new SeismicReportSender(service, DEVICE, 0, 0, 19.81f, 10));
        // Idling the main looper lets queued location callbacks and the sender run before the
        // payload is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if nothing was emitted, which happens when the tracker never delivers a location.
        return ((JSONObject) emitted.get(emitted.size() - 1)).getDouble("latitude");
    }

    // The fallback position is marked as such, so it is not taken for the device's own
    @Test
    public void withoutPermissionReportsFallbackPosition() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(41.0082, reportedLatitude(), 1e-9);
        assertEquals(28.9784, ((JSONObject) emitted.get(0)).getDouble("longitude"), 1e-9);
        // defaultLocation marks the fallback coordinates.
        assertTrue(((JSONObject) emitted.get(0)).getBoolean("defaultLocation"));
    }

    // Cache younger than 5 min is reused; older asks for the last location; a failed request falls back to the cache.
    @Test
    public void cacheAgeAndFailurePaths() throws Exception {
        tracker.lastLocation = AppHost.location(40.0, 29.0);
        // A fix that is 4 minutes old is still inside the 5-minute window, so the cached 40.0 is
        // reported.
        tracker.lastLocationTime = System.currentTimeMillis() - 4 * 60_000;
        assertEquals(40.0, reportedLatitude(), 1e-9);
        assertFalse(((JSONObject) emitted.get(0)).getBoolean("defaultLocation"));
        // The fix is now 6 minutes old, so the tracker asks for the last location, which yields
        // AppHost.LATITUDE.
        tracker.lastLocationTime -= 2 * 60_000;
        assertEquals(AppHost.LATITUDE, reportedLatitude(), 1e-9);
        tracker.lastLocation = AppHost.location(39.0, 32.0);
        tracker.lastLocationTime = 0;
        // A zero timestamp forces a fresh request, and the failing client makes that request fail,
        // so the cached 39.0 comes back.
        tracker.fusedLocationClient = new FailingLocationClient(app);
        assertEquals(39.0, reportedLatitude(), 1e-9);
    }
}
