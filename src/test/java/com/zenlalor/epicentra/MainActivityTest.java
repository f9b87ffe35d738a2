/*
 * Starts MainActivity under Robolectric and checks its startup sequence. The sequence covers
 * permission and overlay requests, the page scripts that inject the FCM token and device info, the
 * token and location uploads to the backend, and the start of the persistent sensor service. Page
 * scripts are found by prefix in AppHost.evaluated, which setUp clears. Backend bodies are found
 * by polling AppHost.recorded. AppHost.settle calls between assertions let delayed startup steps
 * happen.
 */
package com.zenlalor.epicentra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import app.quake.Permissions;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Page.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppHost.evaluated.clear();
    }

    private String script(String prefix) {
        // Returns the first evaluated script with this prefix, or null if none matches, so tests
        // can assert that a script is absent.
        for (String s : AppHost.evaluated) if (s.startsWith(prefix)) return s;
        return null;
    }

    /** The body the backend stand-in recorded at path with key equal to value, waiting up to 5 s. */
    private static JSONObject posted(String path, String key, String value) throws Exception {
        // Fifty tries 100 ms apart make the 5-second limit. Each try rescans the whole recording
        // and returns the first body whose path and key value both match.
        for (int tries = 0; tries < 50; tries++, Thread.sleep(100)) {
            JSONArray all = AppHost.recorded();
            for (int i = 0; i < all.length(); i++) {
                JSONObject body = all.getJSONObject(i).optJSONObject("body");
                if (all.getJSONObject(i).getString("name").equals("/api" + path) && value.equals(body.optString(key))) return body;
            }
        }
        return null;
    }

    @Test
    public void withoutPermissionsRequestsThemThenResumesToOverlayRequest() {
        AppHost.device(app, false);
        MainActivity activity = AppHost.startMain(null);
        assertNotNull(activity.getBridge().getPlugin("SeismicMonitoring"));
        ShadowActivity shadow = shadowOf(activity);
        // Without granted permissions, startup requests all of Permissions.PERMISSIONS.
        assertArrayEquals(Permissions.PERMISSIONS, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(1001, shadow.getNextStartedActivityForResult().requestCode);
        // At this point exactly one result-activity start, code 1001, is queued.
        assertNull(shadow.peekNextStartedActivityForResult());
        AppHost.settle(5100);
        ShadowActivity.IntentForResult overlay;
        // Other result starts queued in the meantime are skipped until the overlay-permission
        // request turns up.
        do overlay = shadow.getNextStartedActivityForResult();
        while (!Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(overlay.intent.getAction()));
        assertEquals(2002, overlay.requestCode);
        assertEquals("package:" + app.getPackageName(), overlay.intent.getDataString());
        // No token script appears until the overlay check has come back.
        assertNull(script("window.fcmToken"));
        AppHost.settle(5100); // the overlay check came back: the token is fetched into the page
        assertNotNull(script("window.fcmToken = "));
    }

    @Test
    public void grantedStartPutsTokenAndDeviceInfoIntoPageAndTokenToBackend() throws Exception {
        ShadowBuild.setModel("Pixel 8");
        ShadowBuild.setManufacturer("Google");
        AppHost.device(app, true);
        AppHost.startMain(null);
        AppHost.settle(3000);
        // The token is taken as the text between the first pair of double quotes in the script.
        String page = script("window.fcmToken = "), token = page.split("\"")[1];
        // The token is JSON-quoted both in the window.fcmToken assignment and in the localStorage
        // fcm_token write.
        assertTrue(page.startsWith("window.fcmToken = " + JSONObject.quote(token) + "; localStorage.setItem('fcm_token', " + JSONObject.quote(token) + ")"));
        assertEquals("android", posted("/fcm-token", "token", token).getString("platform"));
        String infoJs = script("window.deviceInfo = ");
        // Index 20 is the length of "window.deviceInfo = ". The cut stops just after the first "}"
        // that is followed by ";", leaving the object literal alone.
        JSONObject info = new JSONObject(infoJs.substring(20, infoJs.indexOf("};") + 1));
        assertEquals("Pixel 8", info.getString("model"));
        assertEquals("Google", info.getString("manufacturer"));
        assertEquals(Build.VERSION.RELEASE, info.getString("osVersion"));
    }

    @Test
    public void deviceLocationStartsPersistentServiceAndReachesBackendUntilDestroyed() throws Exception {
        AppHost.device(app, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle(3000);
        // The sensor service starts once before any location fix arrives.
        assertEquals(PersistentSensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A simulated fix makes the activity start the service again with latitude and longitude
        // extras and post the location under the page's token.
        shadowOf(lm).simulateLocation(AppHost.location(40.5, 29.25));
        AppHost.settle(2000);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PersistentSensorService.class.getName(), started.getComponent().getClassName());
        assertEquals(40.5, started.getDoubleExtra("latitude", 0), 0);
        assertEquals(29.25, started.getDoubleExtra("longitude", 0), 0);
        JSONObject sent = posted("/location", "token", script("window.fcmToken = ").split("\"")[1]);
        assertEquals(40.5, sent.getDouble("latitude"), 0);
        assertEquals(29.25, sent.getDouble("longitude"), 0);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        controller.pause().stop().destroy();
        // Destroying the activity must remove the location listener that was registered while it
        // ran.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
