/*
 * Runs one of three deferred jobs picked by type: publishing device details to the web page,
 * invoking a Capacitor plugin method, or encoding an event and scheduling its send. Four untyped
 * slots carry the job's arguments, and each branch casts them back without checking. Callers must
 * therefore fill the slots in the order their branch expects.
 */
package app.quake;

import com.zenlalor.epicentra.MainActivity;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;

import org.json.JSONObject;

import backend.Backend;
import encoder.PayloadEncoder;
import event.EventPayload;
import event.EventRequest;
import scheduler.EventDispatcher;
import store.EventStore;
import sync.SectionRunner;
import task.SendTask;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

public final class TaskRunnable implements Runnable {

   public final int type;
   public final Object first;
   public final Object second;
   public final Object third;
   public final Object fourth;

   /**
    * This constructor always sets type 1, which hands the four arguments to callPluginMethod in the
    * same order.
    */
   public TaskRunnable(Bridge bridge, PluginHandle pluginHandle, String methodName, PluginCall call) {
      this.type = 1;
      this.first = bridge;
      this.second = pluginHandle;
      this.third = methodName;
      this.fourth = call;
   }

   @Override
   public final void run() {
      switch (this.type) {
         case 0: {
            BridgeActivity activity = (MainActivity) this.first;
            // Model comes from third and manufacturer from second. With the five-argument
            // constructor's order, a call such as (activity, model, manufacturer, osVersion, 0)
            // puts each value in its slot. Each value is quoted into an escaped JavaScript string.
            String model = (String) this.third;
            String manufacturer = (String) this.second;
            String osVersion = (String) this.fourth;
            activity.getBridge()
                  .eval("window.deviceInfo = {  model: " + JSONObject.quote(model) + ",  manufacturer: "
                  + JSONObject.quote(manufacturer) + ",  osVersion: " + JSONObject.quote(osVersion)
                  + "}; console.log('\ud83d\udcf1 Device info:', window.deviceInfo);", null);
            return;
         }
         case 1:
            callPluginMethod((Bridge) this.first, (PluginHandle) this.second, (String) this.third, (PluginCall) this.fourth);
            return;
         default: {
            EventDispatcher dispatcher = (EventDispatcher) this.first;
            EventRequest request = (EventRequest) this.third;
            EventPayload payload = (EventPayload) this.fourth;
            // This branch never reads the second slot.
            Logger log = EventDispatcher.log;
            try {
               Backend backend = dispatcher.backends.lookup(request.backendName);
               if (backend == null) {
                  // a missing backend is only logged
                  log.warning(String.format("Transport backend '%s' is not registered", request.backendName));
               } else {
                  // The backend encodes the payload before it is wrapped in a SendTask and handed
                  // to the dispatcher's executor.
                  EventPayload encoded = ((PayloadEncoder) backend).encode(payload);
                  SectionRunner executor = dispatcher.executor;
                  SendTask sendTask = new SendTask(dispatcher, request, encoded, 1);
                  ((EventStore) executor).schedule(sendTask);
               }
            } catch (Exception e) {
               // Any exception from lookup, encoding or scheduling is logged with its message only
               // and is not rethrown, so run returns normally.
               log.warning("Error scheduling event " + e.getMessage());
            }
            return;
         }
      }
   }

   /**
    * Capacitor's own plugin-call task: invokes the method and keeps a kept-alive call on the bridge.
    */
   private static void callPluginMethod(Bridge bridge, PluginHandle plugin, String methodName, PluginCall call) {
      try {
         plugin.invoke(methodName, call);
         // Only a kept-alive call is saved on the bridge, so it stays reachable after invoke
         // returns.
         if (call.isKeptAlive()) {
            bridge.saveCall(call);
         }
      } catch (InvocationTargetException | IllegalAccessException | RuntimeException ex) {
         // Reflection and runtime failures are logged and rethrown wrapped in a RuntimeException,
         // which escapes run on the executing thread. Other exceptions are only logged, and the
         // call gets no response from here.
         com.getcapacitor.Logger.error("Serious error executing plugin", ex);
         throw new RuntimeException(ex);
      } catch (Exception ex) {
         // PluginLoadException, or Capacitor's package-private InvalidPluginMethodException
         com.getcapacitor.Logger.error("Unable to execute plugin method", ex);
      }
   }

   /**
    * Parameters two and three go into third and second, swapped against the field names.
    */
   public TaskRunnable(Object first, Object third, Object second, Object fourth, int type) {
      this.type = type;
      this.first = first;
      this.third = third;
      this.second = second;
      this.fourth = fourth;
   }
}
