/*
 * Robolectric tests of the earthquake alert screen, started from an intent carrying magnitude,
 * place, arrival seconds, distance and coordinates as strings. They check the background colour
 * for each magnitude band, the text lines in the root layout, the countdown to "ŞİMDİ!" and the
 * closing that follows it. They also check that an arrival of "12.5" is shown as given and never
 * counts down. A shadow keyguard records which activity asked to dismiss it.
 */
package com.zenlalor.epicentra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EarthquakeAlertActivityTest.Keyguard.class)
public class EarthquakeAlertActivityTest {

    /** The device's keyguard, keeping which activity asked to dismiss it. */
    @Implements(KeyguardManager.class)
    public static class Keyguard extends ShadowKeyguardManager {
        /**
         * Static, so the test can read it without the shadow instance. It is never reset, so it
         * keeps the last requester across tests.
         */
        static Activity dismissing;

        @Implementation
        protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
            dismissing = activity;
            // After recording, the request still goes to the base shadow, so its own handling is
            // kept.
            super.requestDismissKeyguard(activity, callback);
        }
    }

    private EarthquakeAlertActivity activity;
    private ViewGroup root;

    @Before
    public void device() {
        // Paused, so frame callbacks wait for the looper clock to advance, in step with run.
        ShadowChoreographer.setPaused(true);
        AppHost.device(RuntimeEnvironment.getApplication(), true);
    }

    private void start(String magnitude, String arrival) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EarthquakeAlertActivity.class)
                .putExtra("magnitude", magnitude).putExtra("location", "Silivri, İstanbul")
                .putExtra("estimatedArrival", arrival).putExtra("distance", "31.6")
                .putExtra("latitude", "41.3").putExtra("longitude", "28.9795");
        activity = Robolectric.buildActivity(EarthquakeAlertActivity.class, intent).setup().get();
        // The root is the layout the activity set. Its children 1 to 4 hold magnitude, place,
        // distance and arrival.
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String text(int child) {
        return ((TextView) root.getChildAt(child)).getText().toString();
    }

    private static void run(long ms) { // in frames' steps, as a device's clock runs
        // Steps the main looper 10 ms at a time, so timers posted during the run fire on time. The
        // last step is shortened to land exactly on ms.
        for (long t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
    }

    @Test
    public void colourBandFollowsMagnitude() {
        // Cases sit on each band edge: 7.0 has one colour, 6.0 to 6.9 share a second, 5.0 to 5.9 a
        // third, and 4.9 and a missing magnitude the last.
        String[] magnitudes = {"7.0", "6.9", "6.0", "5.9", "5.0", "4.9", null};
        int[] colours = {0xFF8B0000, 0xFFFF0000, 0xFFFF0000, 0xFFFF4500, 0xFFFF4500, 0xFFFFA500, 0xFFFFA500};
        for (int i = 0; i < magnitudes.length; i++) {
            start(magnitudes[i], "10");
            assertEquals(magnitudes[i], colours[i], ((ColorDrawable) root.getBackground()).getColor());
        }
        // The last start had a null magnitude, which is shown as "?".
        assertEquals("?", text(1));
    }

    @Test
    public void countsDownToNowThenCloses() {
        start("6.2", "3");
        // Starting the alert must ask the keyguard to dismiss for this activity.
        assertSame(activity, Keyguard.dismissing);
        assertEquals("6.2", text(1));
        assertEquals("Silivri, İstanbul", text(2));
        assertEquals("31.6 km uzaklıkta", text(3));
        assertEquals("3 SANİYE", text(4));
        run(1500);
        assertEquals("2 SANİYE", text(4));
        run(1000);
        assertEquals("1 SANİYE", text(4));
        // Arrival was 3 s, so at 3.1 s the line must read "ŞİMDİ!" in yellow.
        run(600); // t = 3.1 s
        assertEquals("ŞİMDİ!", text(4));
        assertEquals(Color.YELLOW, ((TextView) root.getChildAt(4)).getCurrentTextColor());
        // At 5.9 s the screen is still open; by 6.1 s it must be finishing, about 3 s after
        // "ŞİMDİ!".
        run(2800); // closes 3 s after "ŞİMDİ!"
        assertFalse(activity.isFinishing());
        run(200);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unparsableArrivalStaysStatic() {
        start("5.5", "12.5");
        // 15 s is well past 12.5 s, yet the text stays unchanged and the screen stays open: no
        // countdown ran.
        run(15000);
        assertEquals("12.5 SANİYE", text(4));
        assertFalse(activity.isFinishing());
    }
}
