/*
 * Feeds synthetic sensor samples into PersistentSensorService and checks what it reports and how
 * it alerts. A pickup or walking must send nothing, while sustained shaking sends one report. A
 * server confirmation, an unreachable host and a silent host each open the early-warning screen
 * with their own log line. Samples are comma-separated triples ended by semicolons, built with rep
 * and passed to AppHost.feed. classifyMovement is checked directly as a static function of two
 * floats.
 */
package com.zenlalor.epicentra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.quake.MovementType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

public class PersistentSensorServiceTest extends ServiceRig {
    /**
     * A two-sample pattern repeated 100 times gives 200 samples of shaking.
     */
    private static final String QUAKE = rep("0,0,11.81;0,0,7.81;", 100);

    /** Waits for the early-warning screen and the log line of the alert that opened it. */
    private Intent awaitScreen(String log) throws Exception {
        // A one-element array lets the lambda store the intent it polled.
        Intent[] shown = new Intent[1];
        await(() -> (shown[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(ProfessionalEarlyWarningActivity.class.getName(), shown[0].getComponent().getClassName());
        // The alert must also be logged under the PersistentSensor tag with the given phrase,
        // which tells the confirmation, offline and timeout paths apart.
        assertTrue(ShadowLog.getLogsForTag("PersistentSensor").stream().anyMatch(l -> l.msg.contains(log)));
        return shown[0];
    }

    // A pickup and walking send nothing; the ±2 m/s² shaking after them sends one report.
    @Test
    public void onlyEarthquakeLikeShakingIsReported() throws Exception {
        PersistentSensorService service = start(PersistentSensorService.class);
        int from = AppHost.recorded().length();
        // Ten rounds of six raised samples, each followed by 19 repeats of Q.
        String walk = rep(rep("0,0,13.81;", 6) + rep(Q, 19), 10);
        // The order is a single spike sample, then walking, then shaking, each separated by runs
        // of Q, so only the final segment should produce a report.
        AppHost.feed(service, rep(Q, 10) + "0,0,20;" + rep(Q, 60) + walk + rep(Q, 60) + QUAKE);
        await(() -> !since(from, "/api/sensor-report", DEVICE).isEmpty());
        List<JSONObject> reports = since(from, "/api/sensor-report", DEVICE);
        // Exactly one report, which also shows that the spike and the walking sent nothing.
        assertEquals(1, reports.size());
        assertEquals(2, reports.get(0).getDouble("magnitude"), 0.01);
        assertEquals(AppHost.LATITUDE, reports.get(0).getDouble("latitude"), 1e-4);
        assertTrue(reports.get(0).getDouble("duration") >= 3);
    }

    @Test
    public void serverConfirmationOpensEarlyWarningScreen() throws Exception {
        PersistentSensorService service = start(PersistentSensorService.class);
        // A peer report is posted first so the device's own report gets confirmed by the server.
        AppHost.post("/sensor-report", "{\"deviceId\":\"peer-phone\",\"latitude\":41.02,\"longitude\":28.98,\"magnitude\":1.8}");
        AppHost.feed(service, QUAKE);
        Intent screen = awaitScreen("confirmed by server");
        assertEquals(String.valueOf(AppHost.LATITUDE), screen.getStringExtra("latitude"));
        assertFalse(screen.getBooleanExtra("isTest", true));
    }

    @Test
    public void unreachableServerGivesOfflineAlert() throws Exception {
        PersistentSensorService service = start(PersistentSensorService.class);
        System.setProperty("epicentra.host", "127.0.0.2");
        AppHost.feed(service, QUAKE);
        awaitScreen("Offline alert");
    }

    @Test
    public void silentServerGivesTimeoutAlert() throws Exception {
        PersistentSensorService service = start(PersistentSensorService.class);
        // This socket on port 3009 accepts connections but never replies, so the report times out.
        // Try-with-resources closes it after the alert.
        try (ServerSocket silent = new ServerSocket(3009, 50, InetAddress.getByName("127.0.0.3"))) {
            System.setProperty("epicentra.host", "127.0.0.3");
            AppHost.feed(service, QUAKE);
            awaitScreen("Timeout alert");
        }
    }

    @Test
    public void classifyMovementSorting() {
        // Each row is the two inputs and the expected type. The pairs 7.9/8 (WALKING/RUNNING),
        // 60/61 (EARTHQUAKE/VEHICLE) and 0.9/1 pin the boundaries.
        Object[][] cases = {{0.4f, 10f, MovementType.STATIONARY}, {9f, 1.9f, MovementType.PHONE_PICKUP},
                {8f, 5f, MovementType.RUNNING}, {3f, 5f, MovementType.WALKING}, {7.9f, 5f, MovementType.WALKING},
                {0.9f, 5f, MovementType.VEHICLE}, {2f, 61f, MovementType.VEHICLE}, {1f, 2f, MovementType.EARTHQUAKE},
                {2.9f, 60f, MovementType.EARTHQUAKE}};
        for (Object[] c : cases) {
            assertEquals(c[2], PersistentSensorService.classifyMovement((Float) c[0], (Float) c[1]));
        }
    }
}
