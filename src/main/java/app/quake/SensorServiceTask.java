package app.quake;

import android.app.Service;

import com.zenlalor.epicentra.PersistentSensorService;
import com.zenlalor.epicentra.SeismicSensorService;

/**
 * Type 0 requires a PersistentSensorService, and any other type a SeismicSensorService; otherwise
 * the cast in run() fails.
 */
public final class SensorServiceTask implements Runnable {

   public final int type;
   public final Service first;
   public final float second;
   public final float third;
   public final float fourth;
   public final float fifth;

   /**
    * The values are passed on in the order latitude, longitude, magnitude, duration.
    */
   public SensorServiceTask(Service service, float latitude, float longitude, float magnitude, float durationSeconds, int type) {
      this.type = type;
      this.first = service;
      this.second = latitude;
      this.third = longitude;
      this.fourth = magnitude;
      this.fifth = durationSeconds;
   }

   @Override
   public final void run() {
      float second = this.second;
      float third = this.third;
      float fourth = this.fourth;
      float fifth = this.fifth;
      Service service = this.first;
      switch (this.type) {
         case 0:
            PersistentSensorService.postShakeReport((PersistentSensorService) service, second, third, fourth, fifth);
            return;
         default:
            SeismicSensorService.reportSeismic((SeismicSensorService) service, second, third, fourth, fifth);
            return;
      }
   }
}
