/*
 * Static helpers that set the show-when-locked and turn-screen-on window flags on the two alert
 * activities. Each method sets a single flag to true, and none of them clears a flag.
 */
package app.quake;

import com.zenlalor.epicentra.EarthquakeAlertActivity;
import com.zenlalor.epicentra.ProfessionalEarlyWarningActivity;

// Lets the alert screens show over the lock screen and wake the display
public abstract class ActivityWindowHelper {

    public static void showAlertOnLockScreen(EarthquakeAlertActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOnForAlert(EarthquakeAlertActivity activity) {
        activity.setTurnScreenOn(true);
    }

    public static void showWarningOnLockScreen(ProfessionalEarlyWarningActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOnForWarning(ProfessionalEarlyWarningActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
