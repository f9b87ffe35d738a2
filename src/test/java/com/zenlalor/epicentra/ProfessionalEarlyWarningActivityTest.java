/*
 * Drives the early-warning screen under Robolectric with frames paused and a looper clock that
 * moves only in the test's 10 ms steps, so each phase change and countdown tick can be timed to
 * within a step. start() builds the screen for an M5.5 test quake and keeps its layout root, whose
 * children the helpers read by position: 0 title, 1 countdown digit, 2 details, 3 progress bar, 4
 * map, 5 message, 6 feedback buttons. phase() advances until a title shows and returns the app
 * time that took. button() first runs to the post-event phase, and answered() waits in real time
 * for the backend's reply.
 */
package com.zenlalor.epicentra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;
import java.time.Instant;
import java.util.TimeZone;

import app.quake.EpicenterMapView;
import seismic.IntensityHelper;

@RunWith(RobolectricTestRunner.class)
public class ProfessionalEarlyWarningActivityTest {

    // Epicentre 31.6 km north of the device: P wave in 5.27 s, S wave 3.77 s later, MMI VI for M5.5
    private ActivityController<ProfessionalEarlyWarningActivity> controller;
    private ProfessionalEarlyWarningActivity activity;
    /**
     * The screen's own layout, the first child of the content frame; every text, colour and button
     * helper indexes into it.
     */
    private ViewGroup root;

    @Before
    public void start() {
        // It is set before the activity is built, so even the first frames wait on the test's
        // clock; start() is also called again inside two tests, replacing controller, activity and
        // root.
        ShadowChoreographer.setPaused(true); // frames on the looper, clock moved only by the test
        AppHost.device(RuntimeEnvironment.getApplication(), true);
        // The extras are all strings. isTest puts the "🧪 TEST" and "[TEST MODU]" markings into the
        // texts checked below, and the device sits at latitude 41.0151 (as the felt report checks)
        // on the epicentre's longitude.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfessionalEarlyWarningActivity.class)
                .putExtra("magnitude", "5.5").putExtra("latitude", "41.3").putExtra("longitude", "28.9795")
                .putExtra("depth", "10").putExtra("isTest", true);
        // setup() takes the screen through create, start and resume, so the phase timers run from
        // here on.
        controller = Robolectric.buildActivity(ProfessionalEarlyWarningActivity.class, intent).setup();
        activity = controller.get();
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The last step is shorter when ms is not a multiple of 10: run(25) idles 10, 10 and then 5
     * ms.
     */
    private static void run(long ms) { // in frames' steps, as a device's clock runs
        for (long t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
    }

    /**
     * The child must be a TextView, so reordering the layout breaks every caller.
     */
    private String text(int child) {
        return ((TextView) root.getChildAt(child)).getText().toString();
    }

    /**
     * Works only while the root's background is a plain ColorDrawable.
     */
    private int background() {
        return ((ColorDrawable) root.getBackground()).getColor();
    }

    /**
     * Progress is max minus the digit shown, e.g. digit 4 with progress 1 of 5.
     */
    private void assertCountdown(String shown, int progress, int max) {
        ProgressBar bar = (ProgressBar) root.getChildAt(3);
        assertEquals(shown, text(1));
        assertEquals(progress, bar.getProgress());
        assertEquals(max, bar.getMax());
    }

    // Runs the app until the phase text shows; returns the app time it took
    private long phase(String shown) {
        // The wait gives up after 30000 ms and lets the assertion below fail with the title
        // actually shown. The returned time counts only this call, so callers add any time they
        // already ran.
        long waited = 0;
        for (; !text(0).equals(shown) && waited < 30000; waited += 10) {
            run(10);
            // The colour is sampled only at 10 ms points, and the flag is ORed across calls, so it
            // stays true once seen.
            seenBase |= background() == IntensityHelper.colorFor(6);
        }
        assertEquals(shown, text(0));
        return waited;
    }

    /**
     * JUnit makes a new instance for each test method, so this starts false in every test.
     */
    private boolean seenBase;

    @Test
    public void walksDetectionCountdownsOngoingAndPostEvent() {
        // Checked before the clock moves at all.
        assertEquals("🧪 TEST - 🔍 DEPREM ALGILANDI!", text(0));
        assertEquals("[TEST MODU]\nBüyüklük: 5.5 Mw | Derinlik: 10 km\n📍 \n📏 Mesafe: 31.6 km | Şiddet: VI - Güçlü", text(2));
        phase("🌊 P DALGASI GELİYOR!");
        assertTrue(seenBase); // flashes around IntensityHelper.colorFor(VI)
        run(50); // 4,950 ms left shows 4
        assertCountdown("4", 1, 5);
        // After 1550 ms the P countdown has 3450 ms left: the whole seconds show 3 and progress is
        // 5 − 3 = 2.
        run(1500);
        assertCountdown("3", 2, 5);
        // The P countdown lasts 5000 ms: the 1550 ms already run plus the wait for the next title,
        // with 20 ms of slack for the step size.
        assertEquals(5000, 1550 + phase("⚠️ GÜÇLÜ SARSINTIBEKLEN İYOR!"), 20);
        assertTrue(text(5).startsWith("🚨 MASANIN ALTINA GİRİN!"));
        run(50);
        // The S countdown has a max of 3: 2950 ms left shows 2 with progress 1, and after 1500 ms
        // more, 1450 ms left shows 1 with progress 2.
        assertCountdown("2", 1, 3);
        run(1500);
        assertCountdown("1", 2, 3);
        // 1550 ms plus the wait gives the 3000 ms S countdown.
        assertEquals(3000, 1550 + phase("🔴 SARSINTIBAŞLADI!"), 20);
        // The feedback buttons stay hidden while shaking and show only once it is over.
        assertEquals(View.GONE, root.getChildAt(6).getVisibility());
        // The shaking phase lasts 15000 ms, after which the background returns to a fixed colour
        // instead of the intensity colour.
        assertEquals(15000, phase("✅ SARSINTISONLANDI"), 20);
        assertEquals(Color.parseColor("#2c3e50"), background());
        assertEquals(View.VISIBLE, root.getChildAt(6).getVisibility());
        assertEquals("Depremi hissettiniz mi?\nGeri bildiriminiz önemli!", text(5));
    }

    // Closing the screen early stops its phase steps and countdown: none of them runs on the closed screen
    @Test
    public void closedScreenRunsNoLaterPhase() {
        // Destroyed before any phase change, after which the title must not move even as 5 s pass.
        controller.pause().stop().destroy();
        run(5000);
        assertEquals("🧪 TEST - 🔍 DEPREM ALGILANDI!", text(0));
        // A fresh screen, used to close one during the P phase.
        start();
        phase("🌊 P DALGASI GELİYOR!");
        controller.pause().stop().destroy();
        // 30 s covers the whole 5 s P countdown, 3 s S countdown and 15 s of shaking, so any step
        // that outlived the screen would have changed the title.
        run(30000);
        assertEquals("🌊 P DALGASI GELİYOR!", text(0));
    }

    // Without a device location the distance is the sender's, else the screen counts as at the epicentre
    @Test
    public void withoutDeviceLocationTakesSentDistanceElseEpicentre() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // With no last-known GPS location, the distance can only come from the intent.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // Each case pairs the sent "distance" extra with the text expected: "120" gives 120.0 km
        // at intensity IV, and a missing extra gives 0.0 km at intensity X.
        for (String[] sent : new String[][]{{"120", "120.0 km | Şiddet: IV"}, {null, "0.0 km | Şiddet: X"}}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfessionalEarlyWarningActivity.class)
                    .putExtra("magnitude", "5.5").putExtra("latitude", "41.3").putExtra("longitude", "28.9795").putExtra("distance", sent[0]);
            // A new screen per case; root is repointed so text() reads it, and its controller is
            // not kept.
            root = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(ProfessionalEarlyWarningActivity.class, intent).setup().get()
                    .findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(text(2), text(2).contains("📏 Mesafe: " + sent[1]));
        }
    }

    @Test
    public void mapHoldsEpicentreAndDeviceMarkersAndPulsingRings() {
        // Child 4 is the map; its map field holds the markers and polygons read below.
        EpicenterMapView map = (EpicenterMapView) root.getChildAt(4);
        run(100); // map ready, style loaded
        // Marker 0 is the epicentre and marker 1 the device, which shares its longitude.
        assertEquals("⚠️ Deprem Merkezi", map.map.getMarkers().get(0).getTitle());
        assertEquals(41.3, map.map.getMarkers().get(0).getPosition().getLatitude(), 1e-9);
        assertEquals("📍 Konumunuz", map.map.getMarkers().get(1).getTitle());
        assertEquals(28.9795, map.map.getMarkers().get(1).getPosition().getLongitude(), 1e-9);
        // Three polygons, one per pulsing ring.
        assertEquals(3, map.map.getPolygons().size());
        // The first ring's radius before the pulse moves; the later checks are relative to it.
        double r0 = AppHost.radiusKm(map.map.getPolygons().get(0), map);
        run(1000); // ten 1 km steps, rings 30 km apart
        for (int i = 0; i < 3; i++) {
            // After 1 s the rings sit at r0 + 10, r0 + 40 and r0 + 70 km, within 0.3 km.
            assertEquals(r0 + 10 + 30 * i, AppHost.radiusKm(map.map.getPolygons().get(i), map), 0.3);
        }
        run(2000); // the outer ring passed 100 km and restarted 90 km further in
        // Ring 0 has moved 30 km in 3 s, and ring 2, which would be at r0 + 90, is back at r0.
        assertEquals(r0 + 30, AppHost.radiusKm(map.map.getPolygons().get(0), map), 0.3);
        assertEquals(r0, AppHost.radiusKm(map.map.getPolygons().get(2), map), 0.3);
        controller.pause().stop().destroy();
        run(1000); // the pulse stopped with the screen
        // Another second after destroy, ring 0 has not moved from r0 + 30.
        assertEquals(r0 + 30, AppHost.radiusKm(map.map.getPolygons().get(0), map), 0.3);
    }

    /**
     * Each call first runs the screen to its post-event phase, then takes button i from child 6;
     * tests use 0 for felt and 1 for not felt.
     */
    private View button(int i) {
        phase("✅ SARSINTISONLANDI");
        return ((ViewGroup) root.getChildAt(6)).getChildAt(i);
    }

    @Test
    public void feltPostsUserReportToBackendAndShowsSaved() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Istanbul is hours away from UTC, so a local time sent with a Z would miss the tolerances
        // checked in feltReport.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Istanbul")); // times go out in UTC, as their Z says
        try {
            feltReport();
        } finally {
            // The default zone is JVM-wide and would leak into later tests if not restored.
            TimeZone.setDefault(zone);
        }
    }

    private void feltReport() throws Exception {
        // Records from earlier tests are skipped by starting the search at this index.
        int before = AppHost.recorded().length();
        View felt = button(0);
        felt.performClick();
        // The button is disabled as soon as it is clicked, before any reply arrives.
        assertFalse(felt.isEnabled());
        assertEquals("📤 Geri bildiriminiz gönderiliyor...\nTeşekkürler!", text(5));
        // The success text names the intensity worked out for the device, VI.
        assertTrue(text(5), answered().startsWith("✅ Bildiriminiz kaydedildi!\nŞiddet: VI - Güçlü"));
        JSONArray all = AppHost.recorded();
        JSONObject report = null;
        for (int i = before; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            // Only records on port 3001 under this path count; if there are several, the last one
            // wins.
            if (r.getInt("port") == 3001 && r.getString("name").equals("/api/user-earthquake-report")) report = r.getJSONObject("body");
        }
        assertNotNull(report);
        assertEquals(6, report.getInt("feltIntensity"));
        assertEquals("VI - Güçlü", report.getString("feltIntensityDesc"));
        assertEquals(41.3, report.getDouble("latitude"), 1e-9);
        assertEquals(41.0151, report.getDouble("userLatitude"), 1e-9);
        // Matches the 31.6 km shown on screen, to 0.01 km.
        assertEquals(31.64, report.getDouble("distanceKm"), 0.01);
        assertEquals(System.currentTimeMillis(), Instant.parse(report.getString("reportedAt")).toEpochMilli(), 60000);
        // The quake time gets a wider window than the report time.
        assertEquals(System.currentTimeMillis(), Instant.parse(report.getString("time")).toEpochMilli(), 120000);
        // The screen closes 3 s after the reply: still open at 2900 ms, finishing by 3100 ms.
        run(2900);
        assertFalse(activity.isFinishing());
        run(200);
        assertTrue(activity.isFinishing());
    }

    private String answered() throws Exception {
        // Up to 200 rounds of 50 ms real sleep, about 10 s, let the network reply arrive, and each
        // round also runs 10 ms of app time so the result can reach the screen. It returns
        // whatever text is shown, even the "📤" one, and leaves failure to the caller's assertion.
        for (int i = 0; i < 200 && text(5).startsWith("📤"); i++) {
            Thread.sleep(50);
            run(10);
        }
        return text(5);
    }

    // The network between phone and backend: a proxy answering 503, then none that can be reached
    @Test
    public void failedReportShowsFailureAndCloses() throws Exception {
        // Kept so the finally block can put back the JVM-wide selector.
        ProxySelector direct = ProxySelector.getDefault();
        // Port 0 takes any free port on the loopback address.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            // A -1 length sends headers only, with no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        proxy.start();
        try {
            // HTTP connections that use the default selector now go through this proxy and get
            // 503, which the screen reports as not sent.
            ProxySelector.setDefault(ProxySelector.of(proxy.getAddress()));
            button(0).performClick();
            assertEquals("⚠️ Bildirim gönderilemedi.\nDaha sonra tekrar deneyin.", answered());
            start();
            // Nothing is expected to listen on loopback port 1, so the connection fails, which
            // gives the connection-error text instead.
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
            button(0).performClick();
            assertEquals("⚠️ Bağlantı hatası.\nBildirim kaydedilemedi.", answered());
            // A failed report also closes the screen after 3 s.
            run(2900);
            assertFalse(activity.isFinishing());
            run(200);
            assertTrue(activity.isFinishing());
        } finally {
            ProxySelector.setDefault(direct);
            proxy.stop(0);
        }
    }

    @Test
    public void notFeltThanksAndClosesAfterTwoSeconds() {
        // Not felt sends nothing, so the thanks text shows at once.
        button(1).performClick();
        assertEquals("✅ Geri bildiriminiz alındı.\nTeşekkürler!", text(5));
        // This screen closes after 2 s: still open at 1900 ms, finishing by 2100 ms.
        run(1900);
        assertFalse(activity.isFinishing());
        run(200);
        assertTrue(activity.isFinishing());
    }
}
