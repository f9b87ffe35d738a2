/*
 * Shows a full-screen earthquake alert whose whole view tree is built in code from string extras:
 * magnitude, location, distance, estimated arrival and epicenter coordinates. The window is set up
 * to appear over the lock screen and keep the screen on. A timed wake lock and a keyguard
 * dismissal request back this up. The background color depends on the magnitude. An
 * EpicenterMapView is added when coordinates are present, a countdown runs on the arrival text,
 * and an alarm sound loops. onDestroy undoes this state: it stops the sound, cancels the countdown
 * and releases the wake lock.
 */
package com.zenlalor.epicentra;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import compat.Api26Impl;

import app.quake.ActivityWindowHelper;
import app.quake.AlertCountdownTimer;
import app.quake.EpicenterMapView;

public class EarthquakeAlertActivity extends AppCompatActivity {
    private static final String TAG = "EarthquakeAlertActivity";

    /**
     * Assigned in playAlarmSound from either the bundled asset or the default alarm ringtone.
     * stopAlarm releases it and sets it back to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Holds the started AlertCountdownTimer so that stopAlarm can cancel it. It stays null when
     * estimatedArrival is missing or does not parse as a whole number.
     */
    private CountDownTimer countDownTimer;
    private TextView countdownText;
    /**
     * Acquired with a 300000 ms timeout, so it lapses by itself after five minutes even if
     * onDestroy never runs.
     */
    private PowerManager.WakeLock wakeLock;
    private android.app.KeyguardManager.KeyguardLock keyguardLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "========================================");
        Log.d(TAG, "🚀 EarthquakeAlertActivity STARTED");
        Log.d(TAG, "========================================");

        // This XML layout is shown only until setContentView(root) further down replaces it with
        // the view tree built in code.
        setContentView(R.layout.activity_earthquake_alert);
        Log.d(TAG, "✅ Layout set");

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window type depends on the API level: the application overlay type on Android 8.0
        // and above, the system alert type before that.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // These flags are added to those already on the window.
        // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        // A translucent pixel format and centered gravity are applied together with the flags
        // above in one setAttributes call.
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        Log.d(TAG, "✅ Window params configured");

        // Lock screen'de göster
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ActivityWindowHelper.showAlertOnLockScreen(this);
            ActivityWindowHelper.turnScreenOnForAlert(this);
            Log.d(TAG, "✅ Show when locked enabled");
        }

        // 5 dakika boyunca cihazı ekranda tut
        acquireWakeLock();
        Log.d(TAG, "✅ Wake lock acquired");

        // Keyguard'ı kaldırmayı dene
        dismissKeyguard();
        Log.d(TAG, "✅ Keyguard dismissed");

        // Every extra is read as a String and any of them can be null. The display code below puts
        // a placeholder or empty text in place of each missing value.
        Intent intent = getIntent();
        String magnitude = intent.getStringExtra("magnitude");
        String location = intent.getStringExtra("location");
        String estimatedArrival = intent.getStringExtra("estimatedArrival");
        String latitude = intent.getStringExtra("latitude");
        String longitude = intent.getStringExtra("longitude");
        String depth = intent.getStringExtra("depth");
        String distance = intent.getStringExtra("distance");

        Log.d(TAG, "📊 Intent Data:");
        Log.d(TAG, "  - Magnitude: " + magnitude);
        Log.d(TAG, "  - Location: " + location);
        Log.d(TAG, "  - Estimated Arrival: " + estimatedArrival);
        Log.d(TAG, "  - Latitude: " + latitude);
        Log.d(TAG, "  - Longitude: " + longitude);
        Log.d(TAG, "  - Depth: " + depth);
        Log.d(TAG, "  - Distance: " + distance);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // Büyüklüğe göre arka plan rengi
        double mag = magnitude != null ? Double.parseDouble(magnitude) : 0;
        int bgColor;
        // The tiers are checked from the top down. For example, 6.4 fails the 7.0 test and passes
        // the 6.0 test, giving red; 4.9 passes none and gets orange.
        if (mag >= 7.0) {
            bgColor = 0xFF8B0000; // Çok koyu kırmızı
        } else if (mag >= 6.0) {
            bgColor = 0xFFFF0000; // Kırmızı
        } else if (mag >= 5.0) {
            bgColor = 0xFFFF4500; // Turuncu-kırmızı
        } else {
            bgColor = 0xFFFFA500; // Turuncu
        }
        root.setBackgroundColor(bgColor);
        root.setPadding(20, 20, 20, 20);

        // Başlık
        TextView title = new TextView(this);
        title.setText("🚨 DEPREM UYARISI");
        title.setTextSize(28);
        title.setTextColor(0xFFFFFFFF);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(title);

        // Büyüklük
        TextView magText = new TextView(this);
        magText.setText(magnitude != null ? magnitude : "?");
        magText.setTextSize(56);
        magText.setTextColor(0xFFFFFFFF);
        magText.setGravity(Gravity.CENTER);
        magText.setTypeface(null, android.graphics.Typeface.BOLD);
        magText.setPadding(0, 20, 0, 20);
        root.addView(magText);

        // Konum
        TextView locText = new TextView(this);
        locText.setText(location != null ? location : "Bilinmeyen Konum");
        locText.setTextSize(20);
        locText.setTextColor(0xFFFFFFFF);
        locText.setGravity(Gravity.CENTER);
        locText.setPadding(0, 0, 0, 10);
        root.addView(locText);

        // Uzaklık
        TextView distText = new TextView(this);
        // For example, distance "120" shows "120 km uzaklıkta". When distance is null the view is
        // still added with empty text, so the order of the views stays the same.
        distText.setText(distance != null ? distance + " km uzaklıkta" : "");
        distText.setTextSize(18);
        distText.setTextColor(0xFFFFFFFF);
        distText.setGravity(Gravity.CENTER);
        root.addView(distText);

        // Tahmini varış (BÜYÜK)
        TextView arrivalText = new TextView(this);
        // This view is also passed to startCountdown, which takes over its text from then on.
        arrivalText.setText(estimatedArrival != null ? estimatedArrival + " SANİYE" : "");
        arrivalText.setTextSize(48);
        arrivalText.setTextColor(0xFFFFFF00); // Sarı
        arrivalText.setGravity(Gravity.CENTER);
        arrivalText.setTypeface(null, android.graphics.Typeface.BOLD);
        arrivalText.setPadding(0, 30, 0, 30);
        root.addView(arrivalText);

        // Uyarı
        TextView warningText = new TextView(this);
        warningText.setText("MASANIN ALTINA GİRİN!\nPENCERELERDEN UZAK DURUN!");
        warningText.setTextSize(16);
        warningText.setTextColor(0xFFFFFFFF);
        warningText.setGravity(Gravity.CENTER);
        warningText.setPadding(0, 20, 0, 20);
        root.addView(warningText);

        // Harita ve Dalga Animasyonları - MapLibre MapView ile
        if (latitude != null && longitude != null) {
            try {
                double epicenterLat = Double.parseDouble(latitude);
                double epicenterLon = Double.parseDouble(longitude);

                // Konum servisinden cihazın son bilinen konumunu al
                android.location.LocationManager locationManager = (android.location.LocationManager) getSystemService(
                        LOCATION_SERVICE);
                android.location.Location bestLocation = null;
                try {
                    // The last known GPS fix is tried first, with the network provider as
                    // fallback. bestLocation stays null when neither has a cached fix or
                    // permission is denied, and EpicenterMapView receives that null.
                    bestLocation = locationManager
                            .getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
                    if (bestLocation == null) {
                        bestLocation = locationManager
                                .getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
                    }
                } catch (SecurityException e) {
                    Log.e(TAG, "Location permission denied", e);
                }

                // Özel EpicenterMapView oluştur
                EpicenterMapView mapView = new EpicenterMapView(this, epicenterLat, epicenterLon, bestLocation);

                // MapView'ı ekle
                LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 600);
                root.addView(mapView, mapParams);

                Log.d(TAG, "✅ MapLibre added with earthquake location and shockwave animation");
            } catch (Exception e) {
                Log.e(TAG, "Failed to add map", e);
            }
        }

        // Replaces the XML layout set at the start with the view tree built in code.
        setContentView(root);

        // Geri sayım başlat
        if (estimatedArrival != null) {
            try {
                int seconds = Integer.parseInt(estimatedArrival);
                startCountdown(arrivalText, seconds);
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse estimatedArrival", e);
            }
        }

        // Alarm sesi çal
        playAlarmSound();

        Log.d(TAG, "========================================");
        Log.d(TAG, "🏁 onCreate COMPLETE");
        Log.d(TAG, "========================================");
    }

    /**
     * Tries the bundled MP3 asset first and falls back to the default alarm ringtone. Either
     * player loops until stopAlarm stops it.
     */
    private void playAlarmSound() {
        try {
            AssetFileDescriptor afd = getAssets().openFd("sounds/japan_earthquake_alert-27652.mp3");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // setDataSource has already been given the descriptor, offset and length, so the asset
            // descriptor is closed straight after.
            afd.close();

            // USAGE_ALARM is applied before prepare so that the sound plays as an alarm rather
            // than as media.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            mediaPlayer.setAudioAttributes(audioAttributes);
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.prepare();
            mediaPlayer.start();

            Log.d(TAG, "Playing alarm sound: japan_earthquake_alert-27652.mp3");
        } catch (Exception e) {
            Log.e(TAG, "Failed to play alarm sound", e);
            // Fallback: Use default alarm
            try {
                // MediaPlayer.create returns null when it cannot create a player, which is why
                // there is a null check before starting.
                mediaPlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                if (mediaPlayer != null) {
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void startCountdown(TextView arrivalText, int estimatedArrival) {
        // Geri sayımı başlat (saniye cinsinden)
        long totalMillis = estimatedArrival * 1000L;
        // start() returns the timer itself, so the running instance is what gets stored for
        // cancellation.
        countDownTimer = new AlertCountdownTimer(this, totalMillis, arrivalText).start();
    }

    private void stopAlarm() {
        // The player is stopped and released only while it is playing. The countdown is cancelled
        // whenever one exists.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Wake lock al - cihazı 5 dakika boyunca ekranda tut
     */
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired.
            // ON_AFTER_RELEASE keeps the screen on for a short while after release.
            wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE,
                    "Epicentra::EarthquakeAlertWakeLock");
            // 300000 ms = 5 × 60 × 1000, i.e. five minutes.
            wakeLock.acquire(300000); // 5 dakika
        }
    }

    /**
     * Keyguard'ı kaldır
     */
    private void dismissKeyguard() {
        // On Android 8.0 and above, dismissal is requested from KeyguardManager through Api26Impl
        // for this activity. Older versions add FLAG_DISMISS_KEYGUARD, which onCreate already set
        // on the window attributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                Api26Impl.requestDismissKeyguard(keyguardManager, this);
            }
        } else {
            // Eski sürümlerde FLAG_DISMISS_KEYGUARD kullan
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /**
     * Wake lock serbest bırak
     */
    private void releaseWakeLock() {
        // The timed lock may already have lapsed after five minutes, so release is only called
        // while the lock is still held.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sound and countdown are stopped before the wake lock is released, so nothing keeps
        // playing or ticking after the screen is allowed to turn off.
        stopAlarm();
        releaseWakeLock();
    }
}
