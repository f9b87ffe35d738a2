/*
 * Defers a shake or seismic report with its location, magnitude and duration. Type 0 casts the
 * service to the persistent sensor service and posts a shake report; any other type casts it to
 * the seismic sensor service. The type must therefore match the service's class, or the cast
 * throws ClassCastException.
 */
package app.quake;

import android.app.Service;

import com.zenlalor.epicentra.PersistentSensorService;
import com.zenlalor.epicentra.SeismicSensorService;

public final class SensorServiceTask implements Runnable {

   public final int type;
   public final Service service;
   public final float latitude;
   public final float longitude;
   public final float magnitude;
   public final float durationSeconds;

   public SensorServiceTask(Service service, float latitude, float longitude, float magnitude, float durationSeconds, int type) {
      this.type = type;
      this.service = service;
      this.latitude = latitude;
      this.longitude = longitude;
      this.magnitude = magnitude;
      this.durationSeconds = durationSeconds;
   }

   @Override
   public final void run() {
      switch (this.type) {
         case 0:
            PersistentSensorService.postShakeReport((PersistentSensorService) service, latitude, longitude, magnitude, durationSeconds);
            return;
         default:
            SeismicSensorService.reportSeismic((SeismicSensorService) service, latitude, longitude, magnitude, durationSeconds);
            return;
      }
   }
}
