/*
 * Flashes the warning screen's main layout by reposting itself. Each run bumps the activity's
 * flash count, picks a color by the count's parity and posts itself again on the activity's
 * animation handler. The loop goes on only while the activity reports flashing, so clearing that
 * flag stops it at the next run.
 */
package app.quake;

import android.graphics.Color;

import com.zenlalor.epicentra.ProfessionalEarlyWarningActivity;

import seismic.IntensityHelper;

public final class BlinkTask implements Runnable {

   public final int type;
   public final ProfessionalEarlyWarningActivity activity;

   public BlinkTask(ProfessionalEarlyWarningActivity activity, int type) {
      this.type = type;
      this.activity = activity;
   }

   @Override
   public final void run() {
      switch (this.type) {
         case 0:
            // alternate between the MMI color and white every 500 ms
            if (ProfessionalEarlyWarningActivity.isFlashing(activity)) {
               // The count is incremented before the parity test: from a count of 0, the first run
               // makes it 1 and shows white, and the next run makes it 2 and shows the MMI color,
               // so one full cycle takes 1000 ms.
               ProfessionalEarlyWarningActivity.setFlashCount(activity, ProfessionalEarlyWarningActivity.getFlashCount(activity) + 1);
               int mmiColor = IntensityHelper.colorFor(ProfessionalEarlyWarningActivity.getMmi(activity));
               if (ProfessionalEarlyWarningActivity.getFlashCount(activity) % 2 == 0) {
                  ProfessionalEarlyWarningActivity.getMainLayout(activity).setBackgroundColor(mmiColor);
               } else {
                  ProfessionalEarlyWarningActivity.getMainLayout(activity).setBackgroundColor(Color.WHITE);
               }
               ProfessionalEarlyWarningActivity.getAnimationHandler(activity).postDelayed(this, 500L);
            }
            return;
         default:
            // alternate between the MMI color and red every 200 ms
            if (ProfessionalEarlyWarningActivity.isFlashing(activity)) {
               ProfessionalEarlyWarningActivity.setFlashCount(activity, ProfessionalEarlyWarningActivity.getFlashCount(activity) + 1);
               int mmiColor = IntensityHelper.colorFor(ProfessionalEarlyWarningActivity.getMmi(activity));
               // Here odd counts show red, giving a faster 400 ms cycle between the MMI color and
               // red.
               int red = Color.parseColor("#FF0000");
               if (ProfessionalEarlyWarningActivity.getFlashCount(activity) % 2 == 0) {
                  ProfessionalEarlyWarningActivity.getMainLayout(activity).setBackgroundColor(mmiColor);
               } else {
                  ProfessionalEarlyWarningActivity.getMainLayout(activity).setBackgroundColor(red);
               }
               ProfessionalEarlyWarningActivity.getAnimationHandler(activity).postDelayed(this, 200L);
            }
            return;
      }
   }
}
