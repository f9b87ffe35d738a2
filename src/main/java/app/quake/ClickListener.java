/*
 * Routes clicks to the warning activity's feedback handlers, passing the clicked view: type 0
 * calls the felt handler, and every other type calls the not-felt handler.
 */
package app.quake;

import android.view.View;

import com.zenlalor.epicentra.ProfessionalEarlyWarningActivity;

public final class ClickListener implements View.OnClickListener {

   public final int type;
   public final ProfessionalEarlyWarningActivity activity;

   public ClickListener(ProfessionalEarlyWarningActivity activity, int type) {
      this.type = type;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch (this.type) {
         case 0:
            ProfessionalEarlyWarningActivity.onFeltClicked(activity, view);
            return;
         default:
            ProfessionalEarlyWarningActivity.onNotFeltClicked(activity, view);
            return;
      }
   }
}
