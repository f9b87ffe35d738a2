/*
 * Another foreground sensing service: it smooths each accelerometer axis with a scalar Kalman
 * filter, turns the result into net acceleration, and reports shaking over Socket.IO or HTTP.
 * onCreate sets up a single-thread executor, a partial wake lock, the socket (built on that
 * executor) and GPS location; onStartCommand posts the notification and registers the sensor, so
 * sampling starts only after a start command. A sample above 1.5 m/s² triggers a report at most
 * once per 5 s, and every 100 buffered samples are also summarized into a report of their own.
 * Reports need a known location and run on the executor, using the socket when it is connected;
 * destruction or task removal broadcasts a restart request to BootReceiver.
 */
package com.zenlalor.epicentra;

import compat.NotificationManagerHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.socket.client.IO;
import io.socket.client.Socket;

import app.quake.NotificationHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SeismicSensorService extends Service implements SensorEventListener {
    private static final String TAG = "SeismicSensor";
    private static final String CHANNEL_ID = "seismic_sensor_channel";
    private static final int NOTIFICATION_ID = 2001;

    // API endpoints
    private static final String API_URL = "http://" + System.getProperty("epicentra.host", "203.0.113.10") + ":3009";
    private static final String SOCKET_URL = "http://" + System.getProperty("epicentra.host", "203.0.113.10") + ":3009";

    // Sensor constants
    private static final int SAMPLING_RATE = SensorManager.SENSOR_DELAY_GAME;
    private static final int BUFFER_SIZE = 100;
    /**
     * Measured in m/s² of filtered net acceleration; both the per-sample trigger and the buffer
     * peak are compared with it.
     */
    private static final float SHAKE_THRESHOLD = 1.5f;
    /**
     * Limits only the per-sample reports; analyzeBuffer sends without checking it.
     */
    private static final long REPORT_INTERVAL = 5000; // 5 seconds between reports

    // Kalman filter parameters
    private static final float KALMAN_Q = 0.001f; // Process noise
    private static final float KALMAN_R = 0.1f;   // Measurement noise

    // Instance variables
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private PowerManager.WakeLock wakeLock;
    private Socket socket;
    private String deviceId;
    /**
     * One thread, so socket creation and every report run in order, off the main thread.
     */
    private ExecutorService executor;
    private Handler handler;

    // Data buffers
    private List<float[]> sensorBuffer = new ArrayList<>();
    /**
     * The starting 0 lets the first shake report at once.
     */
    private long lastReportTime = 0;

    // Location
    private double lastLatitude = 0;
    private double lastLongitude = 0;
    /**
     * Registered for GPS updates in startLocationUpdates and removed in onDestroy; it runs on the
     * main looper, the same thread as the sensor callbacks.
     */
    private final LocationListener locationListener = location -> {
        lastLatitude = location.getLatitude();
        lastLongitude = location.getLongitude();
    };

    // Kalman filter state
    private float[] kalmanState = new float[3];
    private float[] kalmanP = {1, 1, 1};

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "SeismicSensorService created");

        // Generate device ID: the model and the phone's own ANDROID_ID (the serial reads "unknown" on current Android)
        deviceId = android.os.Build.MODEL + "_" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Initialize executor
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());

        // Initialize sensors
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Acquire wake lock
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is acquired with no
        // timeout and held until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Epicentra:SeismicWakeLock"
        );
        wakeLock.acquire();

        // Connect to server
        connectSocket();

        // Get last known location
        startLocationUpdates();
    }

    /**
     * Runs on every start, so repeated starts post the foreground notification again and call
     * registerListener again for the same listener.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "SeismicSensorService started");

        // Create notification channel
        createNotificationChannel();

        // Show notification
        startForeground(NOTIFICATION_ID, createNotification());

        // Register sensor listener
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SAMPLING_RATE);
            Log.d(TAG, "Accelerometer registered");
        } else {
            Log.e(TAG, "Accelerometer not available!");
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Apply Kalman filter
            x = kalmanFilter(0, x);
            // Each axis has its own filter slot, so indexes 0, 1, 2 must stay matched to x, y, z
            // on every call.
            y = kalmanFilter(1, y);
            z = kalmanFilter(2, z);

            // Calculate acceleration magnitude: the vector's length less gravity, in any orientation
            float acceleration = Math.abs((float) Math.sqrt(x * x + y * y + z * z) - 9.81f);

            // Add to buffer
            sensorBuffer.add(new float[]{x, y, z, acceleration, System.currentTimeMillis()});

            // Check for significant shake
            if (acceleration > SHAKE_THRESHOLD) {
                Log.d(TAG, "⚠️ Significant shake detected: " + acceleration + " m/s²");

                // Example: a filtered length of 11.5 gives 1.69, which passes the threshold; the
                // report goes out only if more than 5000 ms have passed, and lastReportTime is
                // updated even when sendSeismicReport returns early for lack of a location.
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastReportTime > REPORT_INTERVAL) {
                    sendSeismicReport(x, y, z, acceleration);
                    lastReportTime = currentTime;
                }
            }

            // Analyze buffer periodically
            if (sensorBuffer.size() >= BUFFER_SIZE) {
                // The buffer grows by one per sample and is cut to a tenth after each analysis,
                // from 100 rows to 10, so analysis comes around every 90 samples.
                analyzeBuffer();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d(TAG, "Sensor accuracy changed: " + accuracy);
    }

    /**
     * Called on every start; creating a channel whose ID already exists does not make a second
     * one.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationHelper.createSeismicSensorChannel();
            NotificationHelper.setAlertBackgroundDescription(channel);

            NotificationManager manager = (NotificationManager) NotificationManagerHelper.getNotificationManager(this);
            manager.createNotificationChannel(channel);
        }
    }

    private Notification createNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; PendingIntents need an explicit mutability
        // flag from API 31 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle("Epicentra Sensör Aktif");
        builder.setContentText("Deprem algılama için sensörler izleniyor");
        builder.setSmallIcon(android.R.drawable.ic_menu_compass);
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(true);

        return builder.build();
    }

    private void connectSocket() {
        // Setup runs on the executor, so socket can still be null for a short time; the null check
        // in reportSeismic covers that gap.
        executor.execute(() -> createSocket(this));
    }

    private static void createSocket(SeismicSensorService service) {
        try {
            IO.Options options = new IO.Options();
            // Websocket only, with unlimited reconnection attempts 1 s apart.
            options.transports = new String[]{"websocket"};
            options.reconnection = true;
            options.reconnectionAttempts = Integer.MAX_VALUE;
            options.reconnectionDelay = 1000;

            service.socket = IO.socket(SOCKET_URL, options);

            // Runs on each connect, reconnects included, and registers the device ID with the last
            // known coordinates, which may still be 0,0.
            service.socket.on(Socket.EVENT_CONNECT, args -> {
                Log.d(TAG, "Socket connected");

                // Register device
                try {
                    JSONObject registerData = new JSONObject();
                    registerData.put("deviceId", service.deviceId);

                    JSONObject location = new JSONObject();
                    location.put("latitude", service.lastLatitude);
                    location.put("longitude", service.lastLongitude);
                    registerData.put("location", location);

                    service.socket.emit("register", registerData);
                } catch (Exception e) {
                    Log.e(TAG, "Register error", e);
                }
            });

            // These three handlers only log, so server alerts lead to no notification here.
            service.socket.on(Socket.EVENT_DISCONNECT, SeismicSensorService::onSocketDisconnected);
            service.socket.on("earthquake-alert", SeismicSensorService::onAlertReceived);
            service.socket.on("report-confirmed", SeismicSensorService::onReportConfirmed);

            service.socket.connect();

        } catch (Exception e) {
            Log.e(TAG, "Socket connection error", e);
        }
    }

    /**
     * Scalar Kalman filter with a constant-state model: the prediction keeps the estimate and adds
     * Q to its variance, then the gain K = P / (P + R) blends in the reading. At steady state P is
     * about 0.0105 before the update, so K is about 0.095 and a step from 0 to 10 moves the
     * estimate about 0.95 per sample.
     */
    private float kalmanFilter(int axis, float measurement) {
        // Predict
        float predictedState = kalmanState[axis];
        float predictedP = kalmanP[axis] + KALMAN_Q;

        // Update
        float K = predictedP / (predictedP + KALMAN_R);
        kalmanState[axis] = predictedState + K * (measurement - predictedState);
        kalmanP[axis] = (1 - K) * predictedP;

        return kalmanState[axis];
    }

    private void analyzeBuffer() {
        // Basic anomaly detection
        if (sensorBuffer.isEmpty()) return;

        float avgAcceleration = 0;
        // Starting at 0 works because the values are absolute and never negative.
        float maxAcceleration = 0;

        for (float[] data : sensorBuffer) {
            avgAcceleration += data[3];
            if (data[3] > maxAcceleration) {
                maxAcceleration = data[3];
            }
        }

        avgAcceleration /= sensorBuffer.size();

        // Check for anomaly
        if (maxAcceleration > SHAKE_THRESHOLD && avgAcceleration > 0.5f) {
            // Both must hold: 100 samples with one at 3.0 and the rest at 0.2 average 0.228, so
            // nothing is sent.
            Log.d(TAG, "📊 Buffer analysis: avg=" + avgAcceleration + ", max=" + maxAcceleration);

            // Send aggregated report
            float[] lastData = sensorBuffer.get(sensorBuffer.size() - 1);
            // Sends the newest row's filtered axes together with the buffer's peak magnitude,
            // without checking REPORT_INTERVAL.
            sendSeismicReport(lastData[0], lastData[1], lastData[2], maxAcceleration);
        }

        // Clear old data, keeping the newest tenth
        int keepCount = sensorBuffer.size() / 10;
        // The subList view is copied into a new list, so the kept rows no longer depend on the old
        // list.
        sensorBuffer = new ArrayList<>(sensorBuffer.subList(sensorBuffer.size() - keepCount, sensorBuffer.size()));
    }

    private void sendSeismicReport(float x, float y, float z, float magnitude) {
        // With no location the report is dropped, not queued; startLocationUpdates runs again and
        // registers the GPS listener once more.
        if (lastLatitude == 0 && lastLongitude == 0) {
            // No location yet, start location update
            startLocationUpdates();
            return;
        }

        // Send via socket, or HTTP as fallback
        executor.execute(() -> reportSeismic(this, x, y, z, magnitude));
    }

    /**
     * Takes the socket path when connected and otherwise an HTTP POST with the same JSON body; the
     * timestamp is taken at send time, not at sample time.
     */
    public static void reportSeismic(SeismicSensorService service, float x, float y, float z, float magnitude) {
        try {
            if (service.socket != null && service.socket.connected()) {
                // Send via Socket.IO
                JSONObject data = new JSONObject();
                data.put("deviceId", service.deviceId);
                data.put("latitude", service.lastLatitude);
                data.put("longitude", service.lastLongitude);

                JSONObject acceleration = new JSONObject();
                acceleration.put("x", x);
                acceleration.put("y", y);
                acceleration.put("z", z);
                acceleration.put("magnitude", magnitude);
                data.put("acceleration", acceleration);

                data.put("timestamp", System.currentTimeMillis());

                service.socket.emit("seismic-report", data);
                Log.d(TAG, "📤 Seismic report sent via Socket: mag=" + magnitude);
            } else {
                // Fallback to HTTP
                service.sendHttpReport(x, y, z, magnitude);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error sending report", e);
        }
    }

    /**
     * Blocking POST to /api/seismic-report on the executor thread; the connection is closed in
     * finally whether or not the write worked, and the response code is only logged, so a rejected
     * report is not retried.
     */
    private void sendHttpReport(float x, float y, float z, float magnitude) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(API_URL + "/api/seismic-report");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            JSONObject data = new JSONObject();
            data.put("deviceId", deviceId);
            data.put("latitude", lastLatitude);
            data.put("longitude", lastLongitude);

            JSONObject acceleration = new JSONObject();
            acceleration.put("x", x);
            acceleration.put("y", y);
            acceleration.put("z", z);
            acceleration.put("magnitude", magnitude);
            data.put("acceleration", acceleration);

            data.put("timestamp", System.currentTimeMillis());

            try (OutputStream os = conn.getOutputStream()) {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                os.write(data.toString().getBytes());
            }

            // getResponseCode completes the exchange and reads the status line.
            int responseCode = conn.getResponseCode();
            Log.d(TAG, "HTTP report sent, response: " + responseCode);

        } catch (Exception e) {
            Log.e(TAG, "HTTP report error", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Seeds the coordinates from the last known GPS fix, falling back to the network provider,
     * then asks for GPS updates every 60 s with no distance filter; without permission these calls
     * throw SecurityException, which is logged.
     */
    private void startLocationUpdates() {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (lastLocation == null) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (lastLocation != null) {
                lastLatitude = lastLocation.getLatitude();
                lastLongitude = lastLocation.getLongitude();
                Log.d(TAG, "Location: " + lastLatitude + ", " + lastLongitude);
            }

            // Keep the location current, and have one once the device gets a fix
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 0f, locationListener, Looper.getMainLooper());

        } catch (SecurityException e) {
            Log.e(TAG, "Location permission denied", e);
        }
    }

    public static void onAlertReceived(Object[] args) {
        Log.d(TAG, "🚨 EARTHQUAKE ALERT RECEIVED FROM NETWORK!");
    }

    public static void onReportConfirmed(Object[] args) {
        Log.d(TAG, "✅ Report confirmed by server");
    }

    public static void onSocketDisconnected(Object[] args) {
        Log.d(TAG, "Socket disconnected");
    }

    /**
     * Removing the app from recents sends the restart broadcast without stopping this service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Restart service if task removed
        Log.d(TAG, "⚠️ Task removed - scheduling restart");
        scheduleRestart();
    }

    /**
     * Releases what onCreate and onStartCommand acquired; executor shutdown lets reports already
     * queued finish but takes no new ones, and the restart broadcast goes last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "⚠️ SeismicSensorService destroyed - scheduling restart");

        // Unregister sensors
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);

        // Disconnect socket
        if (socket != null) {
            socket.disconnect();
            socket.close();
        }

        // Release wake lock
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Shutdown executor
        if (executor != null) {
            executor.shutdown();
        }

        // Schedule restart
        scheduleRestart();
    }

    private void scheduleRestart() {
        // Use BroadcastReceiver to restart service
        try {
            // The explicit intent names BootReceiver, so only that receiver gets the custom
            // restart action.
            Intent restartIntent = new Intent(this, BootReceiver.class);
            restartIntent.setAction("com.zenlalor.epicentra.RESTART_SERVICE");
            sendBroadcast(restartIntent);
            Log.d(TAG, "📤 Restart broadcast sent");
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to schedule restart", e);
        }
    }
}
