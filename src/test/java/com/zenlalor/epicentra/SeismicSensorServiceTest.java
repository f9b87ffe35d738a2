/*
 * Feeds samples to the sensor service and checks the reports the backend records under this
 * device's id: over the socket as "seismic-report", or over HTTP at /api/seismic-report once the
 * socket is down. Before each test the service is started and the test waits until its socket
 * connects. Its private fields socket, lastLatitude and lastLongitude are reached by reflection,
 * so renaming them breaks these tests. The location tests zero the stored coordinates and supply
 * 40.5, 29.5 through the shadow LocationManager, either as a last-known location or as a live fix.
 */
package com.zenlalor.epicentra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

public class SeismicSensorServiceTest extends ServiceRig {
    // The model and the phone's ANDROID_ID (the serial, "unknown", would be the same on every phone)
    private static final String ID = "robolectric_" + DEVICE, SHAKE = rep(Q, 20) + rep("8,0,9.81;", 30);
    private SeismicSensorService service;

    /**
     * Throws NoSuchFieldException if the field is renamed.
     */
    private Field field(String name) throws Exception {
        Field field = SeismicSensorService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private Socket socket() throws Exception {
        return (Socket) field("socket").get(service);
    }

    @Before
    public void connect() throws Exception {
        service = start(SeismicSensorService.class);
        // Every test starts from a connected socket; the HTTP test disconnects it itself.
        await(() -> socket() != null && socket().connected());
    }

    @Test
    public void shakeIsReportedOverSocket() throws Exception {
        int from = AppHost.recorded().length();
        AppHost.feed(service, SHAKE);
        await(() -> !since(from, "seismic-report", ID).isEmpty());
        assertEquals(AppHost.LATITUDE, since(from, "seismic-report", ID).get(0).getDouble("latitude"), 1e-6);
    }

    @Test
    public void shakeIsReportedOverHttpWhenSocketIsDown() throws Exception {
        socket().disconnect();
        int from = AppHost.recorded().length();
        AppHost.feed(service, SHAKE);
        // The HTTP record's name differs from the socket event's, so this proves which way the
        // report went.
        await(() -> !since(from, "/api/seismic-report", ID).isEmpty());
        assertEquals(AppHost.LONGITUDE, since(from, "/api/seismic-report", ID).get(0).getDouble("longitude"), 1e-6);
    }

    @Test
    public void shakeWithoutLocationSendsNothingAndAsksForOne() throws Exception {
        // Zeroing both coordinates stands for no location known.
        field("lastLatitude").set(service, 0.0);
        field("lastLongitude").set(service, 0.0);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The only location the service can find is the last-known GPS one.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, AppHost.location(40.5, 29.5));
        int from = AppHost.recorded().length();
        AppHost.feed(service, SHAKE + SHAKE);
        await(() -> !since(from, "seismic-report", ID).isEmpty());
        // Lets any later reports arrive, so the loop below checks them all for 40.5.
        AppHost.settle(1000);
        for (JSONObject r : since(from, "seismic-report", ID)) assertEquals(40.5, r.getDouble("latitude"), 1e-6);
    }

    // With no location known at all, the service subscribes to the device's GPS and reports with its first fix.
    @Test
    public void shakeIsReportedWithTheFirstFixThatArrives() throws Exception {
        field("lastLatitude").set(service, 0.0);
        field("lastLongitude").set(service, 0.0);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix is delivered to listeners and then removed as the last-known location, so only
        // the service's own subscription can have seen it.
        shadowOf(lm).simulateLocation(AppHost.location(40.5, 29.5));
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        AppHost.settle(100); // the fix reaches the service's listener
        int from = AppHost.recorded().length();
        AppHost.feed(service, SHAKE);
        await(() -> !since(from, "seismic-report", ID).isEmpty());
        assertEquals(40.5, since(from, "seismic-report", ID).get(0).getDouble("latitude"), 1e-6);
    }

    // A lone 12 m/s² spike is smoothed below 1.5; shaking then reports at once and again from the full 100-sample buffer.
    @Test
    public void kalmanFilterAndBufferAnalysis() throws Exception {
        int from = AppHost.recorded().length();
        // 40 resting samples, one 12 m/s² spike and 59 more make the first 100 samples, followed
        // by 90 at 8 m/s².
        AppHost.feed(service, rep(Q, 40) + "12,0,9.81;" + rep(Q, 59) + rep("8,0,9.81;", 90));
        await(() -> since(from, "seismic-report", ID).size() >= 2);
        // Gives a third report time to arrive before the count is checked.
        AppHost.settle(1000);
        List<JSONObject> reports = since(from, "seismic-report", ID);
        assertEquals(2, reports.size());
        // The reported x is the smoothed value, still below the raw 8.
        for (JSONObject r : reports) assertTrue(r.getJSONObject("acceleration").getDouble("x") < 8);
    }

    // Gravity is no shake, whichever axis it falls on: a phone held upright, from its first samples on.
    @Test
    public void uprightPhoneAtRestSendsNothing() throws Exception {
        int from = AppHost.recorded().length();
        // 150 samples with gravity on y instead of z.
        AppHost.feed(service, rep("0,9.81,0;", 150));
        AppHost.settle(1000);
        assertTrue(since(from, "seismic-report", ID).isEmpty());
    }
}
