/*
 * Runs a foreground service that watches the accelerometer for sudden spikes in shaking, reports
 * detections to a Socket.IO server and shows alerts that arrive. onCreate sets up the notification
 * channel and ongoing notification, registers the accelerometer at a 100 ms period, starts fused
 * location updates when permission allows, and opens the socket with listeners that are given this
 * service. Each sensor event goes into a 100-slot ring buffer; on every fifth sample once it is
 * full, the newest ten readings are compared with the whole buffer. A spike sends a report through
 * the location tracker when connected, and it always sends a local broadcast. Server alerts and
 * TRIGGER_EARTHQUAKE_ALERT start commands both go through handleEarthquakeAlert, while onDestroy
 * releases the sensor, location and socket.
 */
package com.zenlalor.epicentra;

import compat.NotificationManagerHelper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import io.socket.client.IO;
import io.socket.client.Socket;

import app.quake.ConnectionErrorListener;
import app.quake.DeviceRegistrationListener;
import app.quake.DisconnectListener;
import app.quake.EarthquakeAlertListener;
import app.quake.GpsLocationManager;
import app.quake.LocationUpdateCallback;
import app.quake.NotificationHelper;
import app.quake.ReportConfirmationListener;
import app.quake.SeismicReportSender;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class SeismicMonitoringService extends Service implements SensorEventListener {
    
    public static final int UNSET_VALUE = 0;
    public SensorManager sensorManager;
    public Socket socket;
    public GpsLocationManager locationTracker;
    /**
     * Ring buffer of net acceleration in m/s², written at bufferIndex % 100, so each new sample
     * overwrites the one from 100 samples earlier.
     */
    public final double[] magnitudes = new double[100];
    /**
     * Counts every sample stored and is never wrapped, so the newest sample sits in slot
     * (bufferIndex - 1) % 100.
     */
    public int bufferIndex = 0;
    /**
     * Set once 100 samples exist, so the mean is never taken over slots that still hold their
     * initial zeros.
     */
    public boolean bufferFilled = false;
    /**
     * Read by onSensorChanged: when false the server report is skipped but the local broadcast
     * still goes out.
     */
    public boolean connected = false;
    /**
     * Wall-clock time of the last accepted detection; the starting 0 lets the first detection
     * through.
     */
    public long lastAlertTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("SeismicMonitoring", "🌍 Seismic Monitoring Service starting...");
        
        // Create notification channel if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel must exist on API 26 and later before the foreground notification below
            // can be posted.
            NotificationChannel channel = NotificationHelper.createSeismicMonitorChannel();
            NotificationHelper.setAlertServiceDescription(channel);
            NotificationManager manager = (NotificationManager) NotificationManagerHelper.getNotificationManager(this);
            manager.createNotificationChannel(channel);
        }
        
        // Foreground service notification, first: a foreground start must reach it even when the service stops below
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "seismic_monitor_channel");
        builder.setContentTitle("Deprem İzleme Aktif");
        builder.setContentText("Cihazınız deprem algılama ağına katkıda bulunuyor");
        builder.setSmallIcon(android.R.drawable.ic_menu_compass);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setOngoing(true);
        
        // ID 1001 keeps this ongoing notification apart from the alert (2001) and thank-you (2002)
        // notifications posted later.
        startForeground(1001, builder.build());
        
        // Initialize sensor manager
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        
        // Register accelerometer
        Sensor acc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (acc != null) {
            // The rate argument is a sampling period in microseconds: 100000 µs is 0.1 s, about 10
            // Hz, so the 100-sample buffer spans roughly ten seconds.
            boolean registered = sensorManager.registerListener(this, acc, 100000);
            if (registered) {
                Log.d("SeismicMonitoring", "✅ Accelerometer registered at 10 Hz");
            } else {
                Log.e("SeismicMonitoring", "❌ Failed to register accelerometer listener");
                // The return skips location and socket setup, so locationTracker and socket stay
                // null, which the null checks in onDestroy allow for.
                stopSelf();
                return;
            }
        } else {
            Log.e("SeismicMonitoring", "❌ No accelerometer found!");
            stopSelf();
            return;
        }
        
        // Initialize GPS location manager
        GpsLocationManager tracker = new GpsLocationManager();
        // The tracker's fields are filled in by hand, and the callback is given the tracker so
        // results can flow back into it; the same callback object is removed again in onDestroy.
        tracker.lastLocationTime = 0L;
        tracker.context = this;
        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this);
        tracker.fusedLocationClient = locationClient;
        tracker.locationCallback = new LocationUpdateCallback(0, tracker);
        locationTracker = tracker;
        
        // Start location updates only when a location permission is granted
        Context context = tracker.context;
        // checkSelfPermission returns 0 when granted, so updates start if either fine or coarse
        // location is granted and are skipped only when both are denied.
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != 0
                && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            Log.e("GPSLocationManager", "❌ Location permission not granted");
        } else {
            // Balanced-power request every 60 s, never faster than every 30 s, and batched
            // delivery may wait up to 120 s; callbacks run on the main looper.
            LocationRequest.Builder requestBuilder = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 60000L);
            requestBuilder.setMinUpdateIntervalMillis(30000L);
            requestBuilder.setMaxUpdateDelayMillis(120000L);
            LocationRequest request = requestBuilder.build();
            try {
                locationClient.requestLocationUpdates(request, tracker.locationCallback, Looper.getMainLooper());
                Log.d("GPSLocationManager", "✅ Location updates started");
            } catch (SecurityException e) {
                Log.e("GPSLocationManager", "❌ Security exception starting location updates", e);
            }
        }
        
        // Initialize Socket.IO
        try {
            IO.Options options = new IO.Options();
            // Websocket is tried first and polling is the fallback; a dropped connection is
            // retried up to 10 times, starting 1 s apart.
            options.transports = new String[]{"websocket", "polling"};
            options.reconnection = true;
            options.reconnectionDelay = 1000;
            options.reconnectionAttempts = 10;
            
            // The host comes from the epicentra.host system property with a fixed default, on port
            // 3009; a malformed result throws URISyntaxException and leaves socket null.
            socket = IO.socket("http://" + System.getProperty("epicentra.host", "203.0.113.10") + ":3009", options);
            
            // Connection events
            socket.on(Socket.EVENT_CONNECT, new DeviceRegistrationListener(this));
            socket.on(Socket.EVENT_DISCONNECT, new DisconnectListener(this));
            socket.on(Socket.EVENT_CONNECT_ERROR, new ConnectionErrorListener());
            socket.on("earthquake-alert", new EarthquakeAlertListener(this));
            socket.on("report-confirmed", new ReportConfirmationListener(this));
            
            socket.connect();
            Log.d("SeismicMonitoring", "🔌 Connecting to http://" + System.getProperty("epicentra.host", "203.0.113.10") + ":3009");
            
        } catch (URISyntaxException e) {
            Log.e("SeismicMonitoring", "❌ Invalid server URL", e);
        }
        
        Log.d("SeismicMonitoring", "✅ Seismic Monitoring Service started");
    }

    /**
     * Any other start, including the null intent of a sticky restart, only keeps the service
     * running; START_STICKY asks the system to recreate it after a kill.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The plugin's triggerAlert sends the alert data as a JSON string
        if (intent != null && "TRIGGER_EARTHQUAKE_ALERT".equals(intent.getAction())) {
            try {
                JSONObject data = new JSONObject(intent.getStringExtra("earthquakeData"));
                handleEarthquakeAlert(this, data);
            } catch (JSONException e) {
                Log.e("SeismicMonitoring", "❌ Invalid earthquake data", e);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only accelerometer events go into the buffer.
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Net ivme hesaplama (yerçekimini çıkar)
        double accel = Math.sqrt(x * x + y * y + z * z) - 9.81;
        // Subtracts standard gravity from the vector length: a still phone reading (0, 0, 9.81)
        // gives about 0, and lengths of 11.81 or 7.81 both give 2.0 after Math.abs.
        double netAcceleration = Math.abs(accel);

        // Kaydırılan buffer
        magnitudes[bufferIndex % 100] = netAcceleration;
        bufferIndex++;
        
        if (bufferIndex >= 100) bufferFilled = true;

        // Runs on every fifth sample, about twice a second at 10 Hz, and only after the buffer has
        // filled once.
        if (bufferFilled && bufferIndex % 5 == 0) {
            double recent = 0;
            // Walks back over the ten newest slots: with bufferIndex 105 it reads slots 4 down to
            // 0, then 99 down to 95.
            for (int i = 0; i < 10; i++) {
                recent += magnitudes[(bufferIndex - 1 - i + 100) % 100];
            }
            recent /= 10;

            double mean = 0;
            // The mean covers all 100 slots, including the ten recent ones, so even when the other
            // 90 are zero the ratio tops out near 10.
            for (int i = 0; i < 100; i++) {
                mean += magnitudes[i];
            }
            mean /= 100.0;

            // The 0.0001 keeps an all-zero buffer from dividing by zero. Example: recent 0.8 with
            // mean 0.2 gives a ratio of about 4.0 and passes; recent 0.4 with mean 0.1 also gives
            // 4 but fails the 0.5 floor.
            double ratio = recent / (mean + 0.0001);

            // Şiddet eşiği
            if (ratio > 3.0 && recent > 0.5) {
                // Aynı alarmdan kaçınmak için minimum 5 saniye bekle
                long currentTime = System.currentTimeMillis();
                // Returning here leaves lastAlertTime as it is, so the 5000 ms window runs from
                // the last accepted detection, not from each rejected one.
                if (currentTime - lastAlertTime < 5000) {
                    return;
                }
                
                lastAlertTime = currentTime;
                
                // The logged value is the newest single sample, not the ten-sample average that
                // triggered the detection.
                Log.w("SeismicMonitoring", String.format("🚨 EARTHQUAKE DETECTED! Magnitude: %.3f m/s²", netAcceleration));
                
                // Send seismic report to server if connected
                if (connected) {
                    try {
                        String deviceId = Settings.Secure.getString(getContentResolver(), 
                            Settings.Secure.ANDROID_ID);
                        
                        // Request location for report
                        SeismicReportSender sender = new SeismicReportSender(this, 
                            deviceId, x, y, z, netAcceleration);
                        
                        // Detection needs at least 100 delivered samples, by which time onCreate
                        // has assigned locationTracker; the sender is handed to the tracker
                        // instead of being sent directly.
                        locationTracker.requestLocation(sender);
                    } catch (Exception e) {
                        Log.e("SeismicMonitoring", "❌ Failed to send seismic report", e);
                    }
                } else {
                    Log.w("SeismicMonitoring", "⚠️ Not connected to server, cannot send report");
                }
                
                // Broadcast local alert
                Intent alertIntent = new Intent("EARTHQUAKE_DETECTED");
                // Receivers must read the axes as floats and the magnitude as a double.
                alertIntent.putExtra("x", x);
                alertIntent.putExtra("y", y);
                alertIntent.putExtra("z", z);
                alertIntent.putExtra("magnitude", netAcceleration);
                sendBroadcast(alertIntent);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * The service is started, not bound, so binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Static so that both the socket alert listener and onStartCommand can share one path; a
     * missing magnitude or epicenter throws before anything is shown, so neither the notification
     * nor the broadcast happens.
     */
    public static void handleEarthquakeAlert(SeismicMonitoringService service, JSONObject data) {
        try {
            double magnitude = data.getDouble("magnitude");
            // Fails for alerts without an epicenter
            data.getJSONObject("epicenter");
            Log.w("SeismicMonitoring", String.format("🚨 EARTHQUAKE ALERT: M%.1f", magnitude));
            
            service.showAlertNotification(data);
            
            Intent intent = new Intent("EARTHQUAKE_ALERT_RECEIVED");
            // Receivers get the whole alert as JSON text under the data extra.
            intent.putExtra("data", data.toString());
            service.sendBroadcast(intent);
            
        } catch (Exception e) {
            Log.e("SeismicMonitoring", "Error handling earthquake alert", e);
        }
    }
    
    /**
     * Reads magnitude again and posts under the fixed ID 2001, so a newer alert replaces the
     * previous alert notification instead of adding another.
     */
    public void showAlertNotification(JSONObject data) {
        try {
            double magnitude = data.getDouble("magnitude");
            
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "seismic_monitor_channel");
            builder.setContentTitle("🚨 Deprem Algılandı!");
            builder.setContentText(String.format("Büyüklük: M%.1f - Kullanıcı raporları", magnitude));
            builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
            // Priority and category act on devices before API 26; from API 26 on, the channel's
            // importance decides how the alert is shown.
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setCategory(NotificationCompat.CATEGORY_ALARM);
            builder.setAutoCancel(true);
            
            manager.notify(2001, builder.build());
            
        } catch (Exception e) {
            Log.e("SeismicMonitoring", "Error showing notification", e);
        }
    }
    
    /**
     * Shows the server's message text under the fixed ID 2002, so only the latest message stays
     * visible; if message is missing, getString throws and nothing is posted.
     */
    public static void showThankYouNotification(SeismicMonitoringService service, JSONObject data) {
        try {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "seismic_monitor_channel");
            builder.setContentTitle("✅ Katkınız için teşekkürler!");
            builder.setContentText(data.getString("message"));
            builder.setSmallIcon(android.R.drawable.ic_dialog_info);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setAutoCancel(true);
            
            manager.notify(2002, builder.build());
            
        } catch (Exception e) {
            Log.e("SeismicMonitoring", "Error showing thank you notification", e);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Each step is null-checked because onCreate can stop early, before the tracker and socket
        // exist.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        
        if (locationTracker != null) {
            locationTracker.fusedLocationClient.removeLocationUpdates(locationTracker.locationCallback);
            Log.d("GPSLocationManager", "🛑 Location updates stopped");
        }
        
        if (socket != null) {
            socket.disconnect();
            socket.close();
        }
        
        Log.d("SeismicMonitoring", "👋 Seismic Monitoring Service stopped");
    }
}
