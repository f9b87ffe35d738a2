/*
 * Checks the boot receiver and the alert receiver against the shadow application, alarm and
 * notification services set up by ServiceRig. For every start action, including its own restart
 * action, the boot receiver must start the persistent sensor service and leave one wake-up alarm
 * 15 minutes out whose intent comes back to the receiver with the restart action. Any other action
 * must start nothing and arm nothing. The alert receiver must post notification 9999 with a
 * full-screen intent and open the warning screen, passing on the quake's extras.
 */
package com.zenlalor.epicentra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

public class ReceiversTest extends ServiceRig {
    /**
     * Both an action the receiver accepts and the action of the alarm it arms, so a fired alarm
     * arms the next one.
     */
    private static final String RESTART = "com.zenlalor.epicentra.RESTART_SERVICE";

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void bootActionsStartSensorServiceAndArmOneRestartAlarm() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, "android.intent.action.LOCKED_BOOT_COMPLETED",
                "android.intent.action.QUICKBOOT_POWERON", RESTART}) {
            // Taken before the call; the trigger time gets 5 s of slack.
            long now = System.currentTimeMillis();
            new BootReceiver().onReceive(app, new Intent(action));
            // getNextStartedService removes what it returns, so each pass sees only its own start.
            assertEquals(PersistentSensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            List<ScheduledAlarm> armed = shadowOf(alarms()).getScheduledAlarms();
            // Still one alarm on the fourth pass, so each call replaces the alarm instead of
            // adding another.
            assertEquals(action, 1, armed.size());
            assertEquals(AlarmManager.RTC_WAKEUP, armed.get(0).getType());
            assertEquals(now + 15 * 60 * 1000, armed.get(0).getTriggerAtMs(), 5000);
            // The alarm's PendingIntent, whose saved intent shows where it will be delivered.
            Intent back = shadowOf(armed.get(0).operation).getSavedIntent();
            assertEquals(RESTART, back.getAction());
            assertEquals(BootReceiver.class.getName(), back.getComponent().getClassName());
        }
    }

    @Test
    public void otherActionIsIgnored() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void alertReceiverPostsFullScreenAlertAndOpensScreen() {
        new EarthquakeAlertReceiver().onReceive(app, new Intent().putExtra("magnitude", "5.4")
                .putExtra("location", "İzmit").putExtra("eta", "15").putExtra("isTest", true));
        // Looked up by id 9999.
        Notification n = shadowOf(nm).getNotification(9999);
        assertNotNull(n.fullScreenIntent);
        // The text is built as "M" + magnitude, location and eta + " saniye!".
        assertEquals("M5.4 - İzmit - 15 saniye!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfessionalEarlyWarningActivity.class.getName(), screen.getComponent().getClassName());
        // The eta extra reaches the screen as "estimatedArrival".
        assertEquals("15", screen.getStringExtra("estimatedArrival"));
        assertEquals("5.4", screen.getStringExtra("magnitude"));
        assertTrue(screen.getBooleanExtra("isTest", false));
    }
}
