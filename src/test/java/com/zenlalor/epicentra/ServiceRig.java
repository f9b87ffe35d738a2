/*
 * Base for the service, receiver and push tests. Before each test it takes the Robolectric
 * application, runs AppHost.device on it and fetches the notification manager. After each test it
 * destroys every service started through start() or added to services, and resets the
 * epicentra.host property. rep builds sample strings, await runs the app in 200 ms steps until a
 * condition holds, and since filters the backend's records by name and device.
 */
package com.zenlalor.epicentra;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Shared device set-up and helpers for the service, receiver and push tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceRig {
    static final String DEVICE = AppHost.DEVICE;
    /**
     * One resting sample, with gravity on z only.
     */
    static final String Q = "0,0,9.81;";
    Application app;
    NotificationManager nm;
    /**
     * Services destroyed after each test; tests may add ones they built themselves.
     */
    final List<Service> services = new ArrayList<>();

    interface Check {
        /**
         * May throw, so conditions can read fields by reflection or parse JSON.
         */
        boolean ok() throws Exception;
    }

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        AppHost.device(app, true);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stop() {
        for (Service s : services) s.onDestroy();
        // The property is JVM-wide, so a test that changes the host would otherwise carry it into
        // the next.
        System.setProperty("epicentra.host", "127.0.0.1");
    }

    <T extends Service> T start(Class<T> type) {
        T s = AppHost.startService(type);
        services.add(s);
        return s;
    }

    static String rep(String samples, int n) {
        // rep("a;", 3) gives "a;a;a;".
        return String.join("", Collections.nCopies(n, samples));
    }

    /** Runs the app until the check holds; fails after 30 s. */
    static void await(Check check) throws Exception {
        // The check runs before each step, so a condition that already holds costs no app time.
        // The 30 s limit is wall-clock time.
        for (long end = System.currentTimeMillis() + 30000; !check.ok(); AppHost.settle(200)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Bodies of the backend's records named name from device, after the first from records. */
    static List<JSONObject> since(int from, String name, String device) throws Exception {
        JSONArray all = AppHost.recorded();
        List<JSONObject> out = new ArrayList<>();
        // from is an index into the full record list, taken before the test's own action.
        for (int i = from; i < all.length(); i++) {
            JSONObject body = all.getJSONObject(i).optJSONObject("body");
            // Records without a body, or from another device, are skipped.
            if (all.getJSONObject(i).getString("name").equals(name) && body != null && device.equals(body.optString("deviceId"))) {
                out.add(body);
            }
        }
        return out;
    }
}
