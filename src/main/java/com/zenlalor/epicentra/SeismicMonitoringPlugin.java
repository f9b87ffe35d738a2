/*
 * Exposes the seismic monitoring service and the alert launch data to the Capacitor web layer as
 * the SeismicMonitoring plugin. startService, stopService and triggerAlert send intents to
 * SeismicMonitoringService. getLaunchData and clearLaunchData read and strip earthquake extras on
 * the hosting activity's current intent, which MainActivity.onNewIntent keeps up to date. Each try
 * block rejects the call with the exception message on failure.
 */
package com.zenlalor.epicentra;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import compat.Api26Impl;

@CapacitorPlugin(name = "SeismicMonitoring")
public class SeismicMonitoringPlugin extends Plugin {
    
    private static SeismicMonitoringService serviceInstance = null;
    
    @PluginMethod
    public void startService(PluginCall call) {
        try {
            Intent serviceIntent = new Intent(getContext(), SeismicMonitoringService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a background app may not start a plain service, so a foreground
                // start is used; the service must then call startForeground within the system's
                // time limit.
                Api26Impl.startForegroundService(getContext(), serviceIntent);
            } else {
                getContext().startService(serviceIntent);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to start service: " + e.getMessage());
        }
    }
    
    @PluginMethod
    public void stopService(PluginCall call) {
        try {
            Intent serviceIntent = new Intent(getContext(), SeismicMonitoringService.class);
            // This resolves even when the service was not running, because stopService then just
            // returns false.
            getContext().stopService(serviceIntent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to stop service: " + e.getMessage());
        }
    }
    
    @PluginMethod
    public void isRunning(PluginCall call) {
        // Resolves without a value
        call.resolve();
    }
    
    @PluginMethod
    public void getLaunchData(PluginCall call) {
        try {
            // A launch with no extras yields launchType "normal", earthquakeData "{}" and
            // wasLaunchedFromBackground false.
            Intent intent = getActivity().getIntent();
            String launchType = intent.getStringExtra("launchType");
            String magnitude = intent.getStringExtra("magnitude");
            String location = intent.getStringExtra("location");
            String estimatedArrival = intent.getStringExtra("estimatedArrival");
            String alertLevel = intent.getStringExtra("alertLevel");
            String latitude = intent.getStringExtra("latitude");
            String longitude = intent.getStringExtra("longitude");
            String depth = intent.getStringExtra("depth");
            String distance = intent.getStringExtra("distance");
            
            JSObject earthquakeData = new JSObject();
            // magnitude gates the whole object, which is why clearLaunchData only has to remove it
            // to hide the other fields.
            if (magnitude != null) {
                earthquakeData.put("magnitude", magnitude);
                earthquakeData.put("location", location);
                earthquakeData.put("estimatedArrival", estimatedArrival);
                earthquakeData.put("alertLevel", alertLevel);
                earthquakeData.put("latitude", latitude);
                earthquakeData.put("longitude", longitude);
                earthquakeData.put("depth", depth);
                earthquakeData.put("distance", distance);
            }
            
            JSObject result = new JSObject();
            result.put("launchType", launchType != null ? launchType : "normal");
            // earthquakeData goes out as a JSON string, not a nested object, so the web side has
            // to parse it.
            result.put("earthquakeData", earthquakeData.toString());
            result.put("wasLaunchedFromBackground", launchType != null && launchType.equals("earthquake_alert"));
            
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to get launch data: " + e.getMessage());
        }
    }
    
    @PluginMethod
    public void clearLaunchData(PluginCall call) {
        try {
            Intent intent = getActivity().getIntent();
            // Changes only the current intent object. After this, getLaunchData reports launchType
            // "normal" and, with magnitude gone, no earthquake fields.
            intent.removeExtra("launchType");
            intent.removeExtra("earthquakeData");
            intent.removeExtra("magnitude");
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to clear launch data: " + e.getMessage());
        }
    }
    
    @PluginMethod
    public void triggerAlert(PluginCall call) {
        try {
            // Without an earthquakeData argument the string "{}" is sent; the text is passed on
            // unparsed.
            String earthquakeData = call.getString("earthquakeData", "{}");
            
            Intent intent = new Intent(getContext(), SeismicMonitoringService.class);
            // Unlike startService above, this uses plain startService on every API level and
            // carries the action and the JSON text as the request.
            intent.setAction("TRIGGER_EARTHQUAKE_ALERT");
            intent.putExtra("earthquakeData", earthquakeData);
            
            getContext().startService(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to trigger alert: " + e.getMessage());
        }
    }
}
