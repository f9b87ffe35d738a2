package app.quake;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Type 11 is the map rings' pulse: each run widens the three rings one step and posts itself
 * again on the view's handler, until it is removed from that handler.
 */
public final class RingPulseTask implements Runnable {

   public final int type;
   public final Object target;

   public RingPulseTask(int type, Object target) {
      this.type = type;
      this.target = target;
   }

   @Override
   public final void run() {
      switch (this.type) {
         case 11: {
            EpicenterMapView view = (EpicenterMapView) this.target;
            LatLng center = new LatLng(view.epicenterLatitude, view.epicenterLongitude);
            for (int i = 0; i < 3; i++) {
               // 1 km per step. Past 100 km a ring starts again 90 km further in, so the three
               // rings (10, 40, 70 km at first) keep their 30 km spacing.
               view.radii[i] += 1.0d;
               if (view.radii[i] > 100.0d) {
                  view.radii[i] -= 90.0d;
               }
               view.rings[i].setPoints(EpicenterMapView.circlePoints(center, view.radii[i]));
            }
            view.handler.postDelayed(this, 100L);
            return;
         }
         default:
            return;
      }
   }
}
