/*
 * Defers a persistent sensor service step that takes a magnitude. Type 0 runs server verification,
 * type 1 the offline alert, and any other type the timeout alert; each receives the stored
 * magnitude unchanged.
 */
package app.quake;

import com.zenlalor.epicentra.PersistentSensorService;

public final class PersistentSensorTask implements Runnable {

   public final int type;
   public final PersistentSensorService service;
   public final float magnitude;

   public PersistentSensorTask(PersistentSensorService persistentSensorService, float magnitude, int type) {
      this.type = type;
      this.service = persistentSensorService;
      this.magnitude = magnitude;
   }

   @Override
   public final void run() {
      switch (this.type) {
         case 0:
            PersistentSensorService.runServerVerification(service, magnitude);
            return;
         case 1:
            PersistentSensorService.invokeOfflineAlert(service, magnitude);
            return;
         default:
            PersistentSensorService.invokeTimeoutAlert(service, magnitude);
            return;
      }
   }
}
