/*
 * Calls the monitoring plugin through the Capacitor bridge of a started MainActivity, with
 * AppHost.Page as a shadow, and reads each answer back from the JavaScript strings the bridge
 * evaluated, kept in AppHost.evaluated. setUp clears that log, starts the main screen, lets it
 * settle and then empties the started-service queue, so each test sees only the services its own
 * calls start. call() clears the log again, invokes a method and requires a successful result for
 * the callback id method + "-1".
 */
package com.zenlalor.epicentra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Page.class)
public class SeismicMonitoringPluginTest {

    private ShadowApplication app;
    /**
     * The screen whose bridge every call goes through; onNewIntent on it sets the launch data.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        app = shadowOf(application);
        // The list is static, so results from earlier tests would otherwise still match.
        AppHost.evaluated.clear();
        AppHost.device(application, true);
        activity = AppHost.startMain(null);
        // The loop below pops every service started while the screen came up.
        AppHost.settle(1000);
        while (app.getNextStartedService() != null) ;
    }

    /** The last result the bridge sent to the page for callbackId, as window.Capacitor.fromNative got it. */
    static JSONObject result(String callbackId) throws Exception {
        // The bridge's answer is a single JSON argument inside this call, so stripping the prefix
        // and the closing parenthesis leaves the JSON.
        String prefix = "window.Capacitor.fromNative(";
        JSONObject found = null;
        for (String s : AppHost.evaluated) {
            // The callback id must appear as the exact JSON text "callbackId":"…", so a later
            // match replaces an earlier one and the last wins; null when none matches.
            if (s.startsWith(prefix) && s.contains("\"callbackId\":\"" + callbackId + "\"")) {
                found = new JSONObject(s.substring(prefix.length(), s.length() - 1));
            }
        }
        return found;
    }

    private JSONObject call(String method, String options) throws Exception {
        AppHost.evaluated.clear();
        AppHost.callPlugin(activity, method, options);
        // The first call of each method is expected to carry the id method + "-1".
        JSONObject r = result(method + "-1");
        assertTrue(r.toString(), r.getBoolean("success"));
        // Null when the result carries no data object; only getLaunchData's data is used.
        return r.optJSONObject("data");
    }

    @Test
    public void startStopAndIsRunningDriveMonitoringService() throws Exception {
        call("startService", "{}");
        assertEquals(SeismicMonitoringService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        call("stopService", "{}");
        assertEquals(SeismicMonitoringService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // Only success is checked here; the running flag is not asserted.
        call("isRunning", "{}");
    }

    @Test
    public void launchDataReportsAlertLaunchUntilCleared() throws Exception {
        activity.onNewIntent(new Intent().putExtra("launchType", "earthquake_alert").putExtra("magnitude", "6.2")
                .putExtra("location", "Marmara Denizi").putExtra("depth", "10"));
        JSONObject data = call("getLaunchData", "{}");
        assertEquals("earthquake_alert", data.getString("launchType"));
        // An earthquake_alert launch counts as coming from the background.
        assertTrue(data.getBoolean("wasLaunchedFromBackground"));
        // The quake comes back as a JSON string that has to be parsed again, with every value
        // still a string.
        JSONObject quake = new JSONObject(data.getString("earthquakeData"));
        assertEquals("6.2", quake.getString("magnitude"));
        assertEquals("Marmara Denizi", quake.getString("location"));
        assertEquals("10", quake.getString("depth"));
        call("clearLaunchData", "{}");
        data = call("getLaunchData", "{}");
        // After clearing, the launch data falls back to normal and not from the background.
        assertEquals("normal", data.getString("launchType"));
        assertFalse(data.getBoolean("wasLaunchedFromBackground"));
        activity.onNewIntent(new Intent().putExtra("launchType", "notification_tap"));
        data = call("getLaunchData", "{}");
        assertEquals("notification_tap", data.getString("launchType"));
        // A notification tap does not count as coming from the background.
        assertFalse(data.getBoolean("wasLaunchedFromBackground"));
    }

    @Test
    public void triggerAlertStartsServiceWithAlertAction() throws Exception {
        // earthquakeData is a string holding JSON, hence the double escaping.
        call("triggerAlert", "{\"earthquakeData\":\"{\\\"magnitude\\\":5.4}\"}");
        Intent intent = app.getNextStartedService();
        assertEquals(SeismicMonitoringService.class.getName(), intent.getComponent().getClassName());
        assertEquals("TRIGGER_EARTHQUAKE_ALERT", intent.getAction());
        // The string reaches the service unchanged as an extra.
        assertEquals("{\"magnitude\":5.4}", intent.getStringExtra("earthquakeData"));
    }
}
