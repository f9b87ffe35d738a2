/*
 * Robolectric tests of the alert screen's rules: intensity levels with their colours and names,
 * the epicentre ring geometry, countdown tick truncation and the blink colours. Each test builds
 * what it needs. The activity checks read views and state through static accessors on
 * ProfessionalEarlyWarningActivity.
 */
package com.zenlalor.epicentra;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.quake.AlertCountdownTimer;
import app.quake.BlinkTask;
import app.quake.EpicenterMapView;
import app.quake.ProfessionalWarningCountdown;
import seismic.IntensityHelper;

@RunWith(RobolectricTestRunner.class)
public class AlertScreenRulesTest {

    @Test
    public void intensityLevelsClampAndFallWithDistance() {
        // 1.5*5 - 3*log10(10) + 2 = 6.5, which Math.round takes to 7.
        assertEquals(7, IntensityHelper.computeIntensity(5, 10));
        // 7.5 - 3*log10(300) + 2 is about 2.07, which rounds to 2.
        assertEquals(2, IntensityHelper.computeIntensity(5, 300));
        // The distance is raised to 1 km, so the log term is 0 and 13.5 + 2 = 15.5, which is
        // clamped down to 12.
        assertEquals(12, IntensityHelper.computeIntensity(9, 0.1));
        // 1.5 - 9 + 2 = -5.5, which rounds to -5 and is clamped up to 1.
        assertEquals(1, IntensityHelper.computeIntensity(1, 1000));
        // Any distance under 1 km counts as 1 km, so 0.2 km gives the same level.
        assertEquals(IntensityHelper.computeIntensity(6, 1), IntensityHelper.computeIntensity(6, 0.2));
        // Over a grid of magnitudes and distances growing by 1.5 times, the level may never rise
        // with distance and never fall with magnitude.
        for (double m = 1; m <= 9; m += 0.5) {
            for (double d = 1; d < 1000; d *= 1.5) {
                assertTrue(IntensityHelper.computeIntensity(m, d * 1.5) <= IntensityHelper.computeIntensity(m, d));
                assertTrue(IntensityHelper.computeIntensity(m + 0.5, d) >= IntensityHelper.computeIntensity(m, d));
            }
        }
        Set<Integer> colours = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (int mmi = 1; mmi <= 12; mmi++) {
            colours.add(IntensityHelper.colorFor(mmi));
            names.add(IntensityHelper.describe(mmi));
            // The contrast of white text, luminance 1, over each colour, (1 + 0.05) / (L + 0.05),
            // must be at least 3.
            assertTrue("white text readable on level " + mmi, 1.05 / (Color.luminance(IntensityHelper.colorFor(mmi)) + 0.05) >= 3);
        }
        // Twelve distinct values mean no two levels share a colour or a name.
        assertEquals(12, colours.size());
        assertEquals(12, names.size());
    }

    @Test
    public void circlePointsCloseARingOfTheRadius() {
        for (double lat : new double[]{0, 60}) {
            List<LatLng> ring = EpicenterMapView.circlePoints(new LatLng(lat, 30), 10);
            // 65 points are 64 segments plus a closing point equal to the first, as the next two
            // asserts require.
            assertEquals(65, ring.size());
            assertEquals(ring.get(0).getLatitude(), ring.get(64).getLatitude(), 1e-9);
            assertEquals(ring.get(0).getLongitude(), ring.get(64).getLongitude(), 1e-9);
            float[] km = new float[1];
            for (LatLng p : ring) {
                Location.distanceBetween(lat, 30, p.getLatitude(), p.getLongitude(), km);
                // distanceBetween reports metres, so every point must lie 10 km from the centre,
                // within 60 m.
                assertEquals(10000, km[0], 60);
            }
        }
        List<LatLng> sixty = EpicenterMapView.circlePoints(new LatLng(60, 30), 10);
        // Point 0 lies due east: 10 km is about 0.09 degrees, doubled to 0.18 at 60 degrees
        // latitude because cos 60 is 0.5.
        assertEquals(0.18, sixty.get(0).getLongitude() - 30, 0.001); // east, widened by 1/cos 60°
        // Point 16 of 64 is a quarter turn on, due north, where no widening applies: about 0.09
        // degrees.
        assertEquals(0.09, sixty.get(16).getLatitude() - 60, 0.001);
    }

    @Test
    public void countdownTicksTruncateToWholeSeconds() {
        ProfessionalEarlyWarningActivity warning = Robolectric.buildActivity(ProfessionalEarlyWarningActivity.class).setup().get();
        boolean[] finished = {false};
        ProfessionalWarningCountdown countdown = new ProfessionalWarningCountdown(warning, 5000, 5, () -> finished[0] = true);
        // 2999 ms remaining shows "2", so the text truncates rather than rounding up.
        countdown.onTick(2999);
        assertEquals("2", ProfessionalEarlyWarningActivity.getCountdownText(warning).getText().toString());
        assertEquals(3, ProfessionalEarlyWarningActivity.getProgressBar(warning).getProgress());
        // onFinish must run the callback given as the last constructor argument.
        countdown.onFinish();
        assertTrue(finished[0]);
        TextView arrival = new TextView(warning);
        AlertCountdownTimer timer = new AlertCountdownTimer(Robolectric.buildActivity(EarthquakeAlertActivity.class).get(), 5000, arrival);
        timer.onTick(4600);
        assertEquals("4 SANİYE", arrival.getText().toString());
        // 4600 ms gave "4" and 999 ms gives "0": the arrival text also truncates to whole seconds.
        timer.onTick(999);
        assertEquals("0 SANİYE", arrival.getText().toString());
    }

    /**
     * Runs the blink task twice and collects the background colours, so both phases of one
     * alternation are seen.
     */
    private static Set<Integer> blinks(ProfessionalEarlyWarningActivity activity, int type) {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            new BlinkTask(activity, type).run();
            seen.add(((ColorDrawable) ProfessionalEarlyWarningActivity.getMainLayout(activity).getBackground()).getColor());
        }
        return seen;
    }

    @Test
    public void blinkAlternatesIntensityColourWithWhiteOrRed() {
        ProfessionalEarlyWarningActivity activity = Robolectric.buildActivity(ProfessionalEarlyWarningActivity.class).setup().get();
        // The base is the intensity colour of the activity's current level.
        int base = IntensityHelper.colorFor(ProfessionalEarlyWarningActivity.getMmi(activity));
        // Type 0 alternates the base colour with white and type 1 with red.
        assertEquals(Set.of(base, Color.WHITE), blinks(activity, 0));
        assertEquals(Set.of(base, Color.RED), blinks(activity, 1));
    }
}
