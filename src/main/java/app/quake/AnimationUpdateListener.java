/*
 * Forwards each animation frame by type: type 0 goes to the warning activity's pulse handler, and
 * any other type copies the animated value into an icon view's alpha.
 */
package app.quake;

import android.animation.ValueAnimator;

import com.zenlalor.epicentra.ProfessionalEarlyWarningActivity;

import icons.ClearIconDelegate;
import icons.IconDelegate;

public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {

   public final int type;
   public final Object value;

   public AnimationUpdateListener(int type, Object value) {
      this.type = type;
      this.value = value;
   }

   @Override
   public final void onAnimationUpdate(ValueAnimator animator) {
      switch (this.type) {
         case 0:
            ProfessionalEarlyWarningActivity.onPulseUpdate((ProfessionalEarlyWarningActivity) value, animator);
            return;
         default: {
            IconDelegate delegate = (ClearIconDelegate) value;
            // The animator must yield Float values, for example one built with ofFloat, or this
            // cast fails.
            float alpha = (Float) animator.getAnimatedValue();
            delegate.iconView.setAlpha(alpha);
            return;
         }
      }
   }
}
