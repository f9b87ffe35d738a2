/*
 * Wraps one of the warning activity's static steps as a postable task, chosen by a type fixed at
 * construction. The steps are the connection error, the ongoing, P-wave, S-wave and post-event
 * phases, several ways of finishing, and sending the report. One class can therefore serve every
 * delayed step.
 */
package app.quake;

import com.zenlalor.epicentra.ProfessionalEarlyWarningActivity;

public final class EarlyWarningTask implements Runnable {

   public final int type;
   public final ProfessionalEarlyWarningActivity activity;

   public EarlyWarningTask(ProfessionalEarlyWarningActivity activity, int type) {
      this.type = type;
      this.activity = activity;
   }

   @Override
   public final void run() {
      switch (this.type) {
         case 0:
            ProfessionalEarlyWarningActivity.showConnectionError(activity);
            return;
         case 1:
            ProfessionalEarlyWarningActivity.runOngoingPhase(activity);
            return;
         case 2:
            ProfessionalEarlyWarningActivity.runPWavePhase(activity);
            return;
         case 3:
            ProfessionalEarlyWarningActivity.runSWavePhase(activity);
            return;
         case 4:
            ProfessionalEarlyWarningActivity.runPostEventPhase(activity);
            return;
         case 5:
            ProfessionalEarlyWarningActivity.finishAfterReport(activity);
            return;
         case 6:
            activity.finish();
            return;
         case 7:
            ProfessionalEarlyWarningActivity.finishFromReport(activity);
            return;
         case 8:
            ProfessionalEarlyWarningActivity.finishIfIdle(activity);
            return;
         // Any type not matched above sends the report, so an unexpected value runs that step and
         // does not fail.
         default:
            ProfessionalEarlyWarningActivity.sendReportTask(activity);
            return;
      }
   }
}
