/*
 * Feeds accelerometer samples to the monitoring service through AppHost.feed and checks what comes
 * of them: reports the backend records, broadcasts on the shadow application, and notifications
 * 2001 (the alert) and 2002 (the thanks). Samples are "x,y,z;" triples in m/s², so QUIET is 100
 * resting samples with gravity on z and SHAKE is 10 samples with 10 m/s² on top of it. The
 * detection test sends feeds that each must not trigger and then one that must, so one broadcast
 * in total pins down the rule.
 */
package com.zenlalor.epicentra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SeismicMonitoringServiceTest extends ServiceRig {
    private static final String QUIET = rep(Q, 100), SHAKE = rep("0,0,19.81;", 10);

    private long broadcasts(String action) {
        // Counts every broadcast since the test began, not only new ones.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    private String text(int id) {
        // Fails with a NullPointerException if notification id was never posted.
        return shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    // A shake after quiet is reported with the device location, thanked, and with a peer's report clustered into an alert.
    @Test
    public void shakeIsReportedThankedAndAlerted() throws Exception {
        SeismicMonitoringService service = start(SeismicMonitoringService.class);
        // The report and the peer's report need the service's backend connection first.
        await(() -> service.connected);
        int from = AppHost.recorded().length();
        // A second device's report, so the backend has two reports to cluster into an alert.
        AppHost.post("/seismic-report", "{\"deviceId\":\"peer-phone\",\"latitude\":41.02,\"longitude\":28.98,\"acceleration\":{\"x\":1,\"y\":1,\"z\":12}}");
        AppHost.feed(service, QUIET + SHAKE);
        // Both the alert (2001) and the thanks (2002) must appear.
        await(() -> shadowOf(nm).getNotification(2001) != null && shadowOf(nm).getNotification(2002) != null);
        JSONObject report = since(from, "seismic-report", DEVICE).get(0);
        assertEquals(AppHost.LATITUDE, report.getDouble("latitude"), 1e-6);
        assertEquals(AppHost.LONGITUDE, report.getDouble("longitude"), 1e-6);
        // 19.81 − 9.81 leaves the 10 m/s² reported.
        assertEquals(10, report.getJSONObject("acceleration").getDouble("magnitude"), 0.01);
        // One shake gives exactly one detection broadcast.
        assertEquals(1, broadcasts("EARTHQUAKE_DETECTED"));
        assertTrue(broadcasts("EARTHQUAKE_ALERT_RECEIVED") > 0);
        assertTrue(text(2002).contains("teşekkürler"));
    }

    // Started as a foreground service on a phone without an accelerometer, it enters the foreground before it stops.
    @Test
    public void withoutAccelerometerEntersForegroundThenStops() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).removeSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        SeismicMonitoringService service = Robolectric.buildService(SeismicMonitoringService.class).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void triggerAlertCommandShowsTheAlert() {
        Intent trigger = new Intent(app, SeismicMonitoringService.class).setAction("TRIGGER_EARTHQUAKE_ALERT")
                .putExtra("earthquakeData", "{\"magnitude\":5.6,\"epicenter\":{\"latitude\":40.7,\"longitude\":29.9}}");
        // Added to services so ServiceRig.stop destroys it after the test.
        services.add(Robolectric.buildService(SeismicMonitoringService.class, trigger).create().startCommand(0, 1).get());
        assertEquals("Büyüklük: M5.6 - Kullanıcı raporları", text(2001));
        assertEquals(1, broadcasts("EARTHQUAKE_ALERT_RECEIVED"));
    }

    // Detection needs a full buffer, recent/mean > 3 (2.8 is not) and recent > 0.5 m/s², and then stays quiet for 5 s.
    @Test
    public void detectionRuleAndFiveSecondGuard() {
        SeismicMonitoringService service = start(SeismicMonitoringService.class);
        // 50 samples do not fill the buffer, so this shake does not count.
        AppHost.feed(service, rep(Q, 40) + SHAKE);
        // Shaking that goes on raises the mean along with the recent values, so the ratio stays
        // near 1.
        AppHost.feed(service, rep("0,0,19.81;", 150));
        // 10.21 is only 0.4 m/s² over gravity, below 0.5, however high the ratio.
        AppHost.feed(service, QUIET + rep("0,0,10.21;", 10));
        // 1.4 m/s² recent against a mean of (90 × 0.4 + 10 × 1.4) / 100 = 0.5 gives the 2.8 that
        // must not trigger.
        AppHost.feed(service, rep("0,0,10.21;", 100) + rep("0,0,11.21;", 10));
        assertEquals(0, broadcasts("EARTHQUAKE_DETECTED"));
        // The first shake gives 10 against a mean of 1; the second, fed right after, falls in the
        // 5 s quiet time.
        AppHost.feed(service, QUIET + SHAKE + QUIET + SHAKE);
        assertEquals(1, broadcasts("EARTHQUAKE_DETECTED"));
    }
}
