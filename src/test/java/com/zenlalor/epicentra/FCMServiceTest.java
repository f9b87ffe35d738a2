/*
 * Checks how the messaging service turns an incoming data push into a full-screen or plain
 * notification, a direct launch of the early-warning screen, or a token upload to the backend.
 * Each push builds a new service instance and hands it a RemoteMessage whose data always carries
 * type earthquake_alert plus the given pairs. The assertions treat notification id 0 as the
 * full-screen alert and id 1 as the plain one, and read direct launches from the application
 * shadow. Tests that push more than once cancel all notifications in between, so a leftover id 0
 * cannot satisfy a later check.
 */
package com.zenlalor.epicentra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FCMServiceTest extends ServiceRig {

    /**
     * Pairs are read as alternating key and value, so an odd count throws at pairs[i + 1]. A null
     * value is stored as it is, which fullScreenDecision relies on for an absent isTest. A "type"
     * pair would overwrite the default because the default is put first.
     */
    private void push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "earthquake_alert");
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        // A fresh service instance per push means no instance state carries over between pushes.
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(RemoteMessage.create("test", data, null));
    }

    @Test
    public void sensorAlertGoesFullScreenAndOpensEarlyWarningScreen() {
        // The source is local_sensor and 5.2 is at least 4.5, so this push takes the full-screen
        // path.
        push("source", "local_sensor", "magnitude", "5.2", "location", "İzmit", "eta", "12");
        Notification n = shadowOf(nm).getNotification(0);
        assertNotNull(n.fullScreenIntent);
        assertEquals("5.2 büyüklüğünde deprem 12 saniye içinde!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With overlays allowed, the service also starts the screen itself and passes the location
        // through as an extra.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfessionalEarlyWarningActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("İzmit", screen.getStringExtra("location"));
        ShadowSettings.setCanDrawOverlays(false); // then the full-screen notification alone opens it
        // Clearing here ensures the id-0 check below sees only the second push.
        nm.cancelAll();
        push("source", "local_sensor", "magnitude", "5.2");
        assertNotNull(shadowOf(nm).getNotification(0).fullScreenIntent);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void externalAlertIsPlainNotification() {
        // afad is not a sensor source, so the alert is posted plain under id 1 and its text joins
        // location, magnitude and distance in km.
        push("source", "afad", "magnitude", "6.1", "location", "Ankara", "distance", "300");
        Notification n = shadowOf(nm).getNotification(1);
        assertNull(n.fullScreenIntent);
        assertEquals("Ankara - Büyüklük: 6.1 - 300 km uzaklıkta", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(shadowOf(nm).getNotification(0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Full screen only for sensor sources at >= 4.5 or an ops-panel test; everything else plain.
    @Test
    public void fullScreenDecision() {
        // Each row is source, magnitude, isTest and expected result, where "1" means full screen
        // (id 0 present, id 1 absent) and "" means plain. For example, 4.49 falls below the
        // threshold, the non-numeric "güçlü" stays plain, ops_panel needs isTest "true", and
        // "Local_Sensor" shows that the source match is case-sensitive.
        String[][] cases = {{"local_sensor", "4.5", null, "1"}, {"crowdsourced", "4.5", null, "1"},
                {"local_sensor", "4.49", null, ""}, {"crowdsourced", "güçlü", null, ""}, {"ops_panel", "1", "true", "1"},
                {"ops_panel", "9", "false", ""}, {"external_api", "9", "true", ""}, {null, "9", "true", ""},
                {"Local_Sensor", "9", null, ""}};
        for (String[] c : cases) {
            nm.cancelAll();
            push("source", c[0], "magnitude", c[1], "isTest", c[2]);
            // The row is used as the failure message, so a failing case names itself.
            assertEquals(Arrays.toString(c), c[3].isEmpty(), shadowOf(nm).getNotification(0) == null);
            assertEquals(Arrays.toString(c), c[3].isEmpty(), shadowOf(nm).getNotification(1) != null);
        }
    }

    @Test
    public void refreshedTokenReachesBackend() throws Exception {
        // Requests recorded before this point are skipped by since, so uploads from earlier tests
        // cannot match.
        int from = AppHost.recorded().length();
        Robolectric.buildService(FCMService.class).create().get().onNewToken("rotated-token");
        // The upload is not checked immediately; the test polls with await until it shows up.
        await(() -> !since(from, "/api/fcm-token", DEVICE).isEmpty());
        JSONObject sent = since(from, "/api/fcm-token", DEVICE).get(0);
        assertEquals("rotated-token", sent.getString("token"));
        assertEquals("android", sent.getString("platform"));
    }

    @Test
    public void etaAndIntensityOnlyFillMissingFields() {
        // A crowdsourced 5 goes full screen, and eta and intensity are copied into
        // estimatedArrival and alertLevel because those keys are absent.
        push("source", "crowdsourced", "magnitude", "5", "eta", "9", "intensity", "VI");
        Intent filled = shadowOf(app).getNextStartedActivity();
        assertEquals("9", filled.getStringExtra("estimatedArrival"));
        assertEquals("VI", filled.getStringExtra("alertLevel"));
        // When estimatedArrival and alertLevel are sent explicitly, they win over eta and
        // intensity.
        push("source", "crowdsourced", "magnitude", "5", "eta", "9", "intensity", "VI", "estimatedArrival", "20", "alertLevel", "kırmızı");
        Intent kept = shadowOf(app).getNextStartedActivity();
        assertEquals("20", kept.getStringExtra("estimatedArrival"));
        assertEquals("kırmızı", kept.getStringExtra("alertLevel"));
    }
}
