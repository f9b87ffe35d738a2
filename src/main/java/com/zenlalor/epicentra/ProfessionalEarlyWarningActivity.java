/*
 * Shows a full-screen earthquake warning that can appear over the lock screen. It is built from
 * intent extras and the device's last known position. onCreate reads magnitude, epicentre and
 * depth, works out distance, intensity and P/S arrival times, geocodes the epicentre, builds the
 * views in code, and then starts a timed sequence. The sequence advances DETECTION, P_WAVE_ETA,
 * S_WAVE_EXPECTED, ONGOING and POST_EVENT through main-thread handler delays and countdowns, and
 * updatePhase changes texts, speech and vibration at each step. After the event, felt/not-felt
 * buttons close the screen; a felt report is posted as JSON on a background thread. onDestroy
 * releases the handler callbacks, animators, audio, wake lock, speech engine and map, and static
 * accessors expose private state and steps to other classes.
 */
package com.zenlalor.epicentra;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;

import androidx.appcompat.app.AppCompatActivity;

import seismic.IntensityHelper;

import app.quake.AlertPhase;
import app.quake.ActivityWindowHelper;
import app.quake.EpicenterMapView;
import app.quake.ProfessionalWarningCountdown;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * All delayed steps (phase changes, flashes, auto-close) are posted to animationHandler, so
 * clearing that handler in onDestroy stops the whole sequence at once.
 */
public class ProfessionalEarlyWarningActivity extends AppCompatActivity {

    private static final String TAG = "ProEarlyWarning";
    /**
     * The host comes from the JVM system property "epicentra.host", with a fixed fallback; port
     * 3001 and the /api prefix are fixed, and sendUserReport appends the report path.
     */
    private static final String API_URL = "http://" + System.getProperty("epicentra.host", "203.0.113.10") + ":3001/api";

    // Deprem parametreleri
    private double magnitude;
    /**
     * Epicentre coordinates in degrees, from the "latitude"/"longitude" extras or the fallback
     * 39.0/35.0.
     */
    private double eqLat, eqLon;
    /**
     * Stay 0.0 when no last known fix is found, and are then sent as 0.0 in the user report.
     */
    private double userLat, userLon;
    /**
     * Distance from the user to the epicentre in km; it drives the intensity, the PGA/PGV and both
     * arrival times.
     */
    private double distanceKm;
    /**
     * Seconds until the P wave arrives, distanceKm / 6; enterPWave truncates it to whole seconds
     * for its countdown.
     */
    private double pWaveETA;
    /**
     * Seconds until the S wave arrives, distanceKm / 3.5; only the gap after the P wave is counted
     * down.
     */
    private double sWaveETA;
    private double pga; // Peak Ground Acceleration (g)
    private double pgv; // Peak Ground Velocity (m/s)
    private int mmi; // Modified Mercalli Intensity
    /**
     * Set when the activity is created, not taken from the intent, and reported as the event
     * "time".
     */
    private long earthquakeTime;
    private double depthKm;
    /**
     * Stays empty if the geocoder returns no addresses without throwing.
     */
    private String cityName = "";
    /**
     * Read from the "isTest" extra; it only adds test prefixes to the DETECTION texts and speech.
     */
    private boolean isTestMode;

    // UI Bileşenleri
    private LinearLayout mainLayout;
    private TextView phaseText;
    private TextView countdownText;
    private TextView intensityText;
    private TextView instructionText;
    private ProgressBar progressBar;
    private EpicenterMapView mapView;
    private Button feltButton;
    private Button notFeltButton;
    private LinearLayout feedbackLayout;

    // Animations
    private Handler animationHandler;
    private Runnable flashRunnable;
    private Runnable pulseRunnable;
    /**
     * Checked at the start of every flash run, so clearing it stops a flash that is already queued
     * even if its callback is not removed.
     */
    private boolean isFlashing = false;
    /**
     * Its parity picks the lightened or the base colour in the first flash loop; the intensified
     * loop keeps its own counter.
     */
    private int flashCount = 0;
    /**
     * Holds the current countdown so onDestroy can cancel it; each startCountdown call replaces
     * it.
     */
    private ProfessionalWarningCountdown countdown;
    /**
     * Kept so onDestroy can cancel the infinite colour animator started in the P-wave phase.
     */
    private ValueAnimator countdownPulse;

    // Sound & Vibration
    private Vibrator vibrator;
    /**
     * Created in playAlarmSound, stopped at POST_EVENT and released only in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    private PowerManager.WakeLock wakeLock;

    // Network
    private ExecutorService executor;

    // State Machine
    private AlertPhase currentPhase = AlertPhase.DETECTION;

    // TTS
    private TextToSpeech tts;
    /**
     * Set only by the TTS init callback after a successful start; until then speak stores text in
     * pendingSpeech instead of playing it.
     */
    private boolean ttsReady;
    private String pendingSpeech;

    /**
     * The order matters: distance must exist before calculateIntensity, mmi before setupUI colours
     * the background, cityName before DETECTION formats its text, and the views before
     * startPhaseSequence writes to them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single worker thread runs report uploads one at a time and off the UI thread.
        executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so every posted runnable may touch the views directly.
        animationHandler = new Handler(Looper.getMainLooper());
        earthquakeTime = System.currentTimeMillis();

        setupWindow();
        acquireWakeLock();
        getEarthquakeData();
        calculateIntensity();
        getCityName();
        setupUI();
        initializeTTS();
        startPhaseSequence();
    }

    /**
     * The window flags keep the screen on, turn it on and show the activity over the keyguard; on
     * 8.1 and later the helper's lock-screen calls are made as well.
     */
    private void setupWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        window.setAttributes(params);

        // Android 8.1+ için lockscreen flags
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ActivityWindowHelper.showWarningOnLockScreen(this);
            ActivityWindowHelper.turnScreenOnForWarning(this);
        }
    }

    /**
     * The wake lock wakes the device with a bright screen.
     */
    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "Epicentra::ProEarlyWarningWakeLock");
            // The timeout releases the lock by itself after 5 minutes (300000 ms) even if
            // onDestroy never runs; onDestroy therefore checks isHeld first.
            wakeLock.acquire(5 * 60 * 1000L); // 5 dakika
        }
    }

    /**
     * Each numeric extra arrives as a string. A missing extra makes parseDouble(null) throw and a
     * non-numeric one throws NumberFormatException, so both fall back to the default; for example,
     * no "magnitude" extra gives 5.0.
     */
    private void getEarthquakeData() {
        Intent intent = getIntent();

        try {
            magnitude = Double.parseDouble(intent.getStringExtra("magnitude"));
        } catch (Exception e) {
            magnitude = 5.0;
        }

        try {
            eqLat = Double.parseDouble(intent.getStringExtra("latitude"));
        } catch (Exception e) {
            eqLat = 39.0;
        }

        try {
            eqLon = Double.parseDouble(intent.getStringExtra("longitude"));
        } catch (Exception e) {
            eqLon = 35.0;
        }

        try {
            depthKm = Double.parseDouble(intent.getStringExtra("depth"));
        } catch (Exception e) {
            depthKm = 10.0;
        }

        isTestMode = intent.getBooleanExtra("isTest", false);

        // Kullanıcı konumunu al
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean located = false;
        try {
            // The GPS fix is preferred, and the network fix is used only when GPS has none.
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                userLat = location.getLatitude();
                userLon = location.getLongitude();
                located = true;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Location permission denied", e);
        }

        // Mesafeyi hesapla; konum yoksa gönderenin mesafesi, o da yoksa merkez üssünde (0 km) sayılır
        if (located) {
            // distanceBetween writes the metres into results[0]; for example 120000 m / 1000 gives
            // 120 km.
            float[] results = new float[1];
            Location.distanceBetween(userLat, userLon, eqLat, eqLon, results);
            distanceKm = results[0] / 1000.0;
        } else {
            try {
                distanceKm = Double.parseDouble(intent.getStringExtra("distance"));
            } catch (Exception e) {
                distanceKm = 0;
            }
        }
    }

    private void calculateIntensity() {
        // Magnitude and distance are passed to IntensityHelper, and the returned value later picks
        // the background colour and the description text.
        mmi = IntensityHelper.computeIntensity(magnitude, distanceKm);

        // PGA (Peak Ground Acceleration) hesapla - g cinsinden
        // Formül: log(PGA) = 0.5*M - log(R) - k*R - C
        double k = 0.003; // Söndürme katsayısı
        double C = 1.5;
        // Example for M 6.0 at 100 km: 3 - 2 - 0.3 - 1.5 = -0.8, so PGA = 10^-0.8 ≈ 0.158 g.
        pga = Math.pow(10, 0.5 * magnitude - Math.log10(distanceKm) - k * distanceKm - C);

        // PGV (Peak Ground Velocity) hesapla - m/s cinsinden
        // Formül: log(PGV) = 0.6*M - 1.2*log(R) - 0.002*R + 0.5
        pgv = Math.pow(10, 0.6 * magnitude - 1.2 * Math.log10(distanceKm) - 0.002 * distanceKm + 0.5);

        // P ve S dalga süreleri
        double pWaveSpeed = 6.0; // km/s
        double sWaveSpeed = 3.5; // km/s
        // At 100 km, P arrives after about 16.7 s and S after about 28.6 s.
        pWaveETA = distanceKm / pWaveSpeed;
        sWaveETA = distanceKm / sWaveSpeed;
    }

    /**
     * Reverse-geocodes the epicentre with a Turkish locale as a blocking call. The admin area
     * (province) is preferred, then the locality, then a fixed "unknown location" text; any
     * exception gives that same text.
     */
    private void getCityName() {
        try {
            Geocoder geocoder = new Geocoder(this, new Locale("tr", "TR"));
            List<Address> addresses = geocoder.getFromLocation(eqLat, eqLon, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                cityName = address.getAdminArea();
                if (cityName == null) {
                    cityName = address.getLocality();
                }
                if (cityName == null) {
                    cityName = "Bilinmeyen Konum";
                }
            }
        } catch (Exception e) {
            cityName = "Bilinmeyen Konum";
            Log.e(TAG, "Geocoder error", e);
        }
    }

    /**
     * The tree is built in code, top to bottom: phase, countdown, intensity, progress bar, map,
     * instructions, feedback row. setPadding and the fixed heights are pixels, and the background
     * colour follows the computed mmi.
     */
    private void setupUI() {
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setBackgroundColor(IntensityHelper.colorFor(mmi));
        mainLayout.setPadding(30, 50, 30, 30);

        // Phase Text
        phaseText = new TextView(this);
        phaseText.setTextSize(28);
        phaseText.setTextColor(Color.WHITE);
        phaseText.setGravity(Gravity.CENTER);
        phaseText.setPadding(20, 20, 20, 20);
        mainLayout.addView(phaseText);

        // Countdown Text
        countdownText = new TextView(this);
        countdownText.setTextSize(80);
        countdownText.setTextColor(Color.YELLOW);
        countdownText.setGravity(Gravity.CENTER);
        countdownText.setShadowLayer(20, 0, 0, Color.RED);
        mainLayout.addView(countdownText);

        // Intensity Text
        intensityText = new TextView(this);
        intensityText.setTextSize(16);
        intensityText.setTextColor(Color.WHITE);
        intensityText.setGravity(Gravity.CENTER);
        intensityText.setPadding(10, 10, 10, 10);
        mainLayout.addView(intensityText);

        // Progress Bar
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 30);
        progressParams.setMargins(20, 20, 20, 20);
        progressBar.setLayoutParams(progressParams);
        mainLayout.addView(progressBar);

        // Map View
        try {
            // Only the GPS fix is passed here, so the map's user location can be null even when
            // getEarthquakeData found a network fix.
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location userLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            mapView = new EpicenterMapView(this, eqLat, eqLon, userLoc);
            LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 350);
            mapParams.setMargins(20, 10, 20, 10);
            mapView.setLayoutParams(mapParams);
            mainLayout.addView(mapView);
        } catch (Exception e) {
            Log.e(TAG, "Map error", e);
        }

        // Instruction Text
        instructionText = new TextView(this);
        instructionText.setTextSize(18);
        instructionText.setTextColor(Color.WHITE);
        instructionText.setGravity(Gravity.CENTER);
        instructionText.setPadding(20, 20, 20, 20);
        mainLayout.addView(instructionText);

        // Feedback Buttons (initially hidden)
        feedbackLayout = new LinearLayout(this);
        feedbackLayout.setOrientation(LinearLayout.HORIZONTAL);
        feedbackLayout.setGravity(Gravity.CENTER);
        // The row stays hidden until showFeedbackButtons makes it visible at POST_EVENT.
        feedbackLayout.setVisibility(LinearLayout.GONE);

        feltButton = createStyledButton("✅ HİSSETTİM", Color.parseColor("#27ae60"));
        feltButton.setOnClickListener(v -> onFeltClicked(v));

        notFeltButton = createStyledButton("❌ HİSSETMEDİM", Color.parseColor("#e74c3c"));
        notFeltButton.setOnClickListener(v -> onNotFeltClicked(v));

        feedbackLayout.addView(feltButton);
        feedbackLayout.addView(notFeltButton);
        mainLayout.addView(feedbackLayout);

        setContentView(mainLayout);
    }

    /**
     * The rounded GradientDrawable (25 px radius) replaces the button's default background, so the
     * given colour shows with no theme tint.
     */
    private Button createStyledButton(String text, int color) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(16);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(25);
        btn.setBackground(gd);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(15, 15, 15, 15);
        btn.setLayoutParams(params);
        btn.setPadding(40, 25, 40, 25);

        return btn;
    }

    /**
     * The engine starts asynchronously. On success the callback sets Turkish, marks the engine
     * ready and speaks any stored text; on failure ttsReady stays false, so later speak calls only
     * overwrite pendingSpeech and nothing is heard.
     */
    private void initializeTTS() {
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(new Locale("tr", "TR"));
                ttsReady = true;
                if (pendingSpeech != null) {
                    speak(pendingSpeech);
                }
            }
        });
    }

    private void speak(String text) {
        if (tts != null && ttsReady) {
            // QUEUE_ADD queues phase announcements behind one another instead of cutting off the
            // one being spoken.
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        } else {
            // The engine starts asynchronously: the newest text is spoken once it is ready
            pendingSpeech = text;
        }
    }

    // ==================== ALARM SISTEMI ====================

    private void playAlarmSound() {
        // The asset is read through its descriptor with offset and length, because the file sits
        // inside the package. USAGE_ALARM plays it on the alarm stream, and looping keeps it
        // sounding until POST_EVENT stops it. A failure is only logged, and the phase sequence
        // goes on silently.
        try {
            // Assets'ten ses dosyasını yükle
            AssetFileDescriptor afd = getAssets().openFd("sounds/japan_earthquake_alert-27652.mp3");

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();

            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build());

            mediaPlayer.setLooping(true); // Döngüde çal
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (Exception e) {
            Log.e(TAG, "Failed to play alarm", e);

        }
    }

    private void vibratePattern(long[] pattern) {
        // The pattern alternates wait and buzz durations in ms, and -1 plays it once without
        // repeating.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(pattern, -1);
        }
    }

    // ==================== FLASH ANIMATION ====================

    private void startFlashingBackground() {
        // The runnable re-posts itself every 600 ms while isFlashing is true. Even flashCount
        // values show the colour lightened by 15% and odd values the base colour, so each state
        // lasts 600 ms.
        isFlashing = true;
        flashRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isFlashing)
                    return;

                // Hafif yanıp sönme
                int baseColor = IntensityHelper.colorFor(mmi);
                int flashColor = lightenColor(baseColor, 0.15f); // Çok hafif açıklaştır

                mainLayout.setBackgroundColor(flashCount % 2 == 0 ? flashColor : baseColor);
                flashCount++;
                animationHandler.postDelayed(this, 600);
            }
        };
        animationHandler.post(flashRunnable);
    }

    /**
     * Moves each channel toward 255 by the factor; for example red 100 with 0.15 gives 100 + 155 *
     * 0.15 = 123.25, truncated to 123. Color.rgb makes the result fully opaque, so any alpha in
     * the input is dropped.
     */
    private int lightenColor(int color, float factor) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red = (int) Math.min(255, red + (255 - red) * factor);
        green = (int) Math.min(255, green + (255 - green) * factor);
        blue = (int) Math.min(255, blue + (255 - blue) * factor);

        return Color.rgb(red, green, blue);
    }

    /**
     * Removes only the runnable currently held in flashRunnable; that is why intensifyFlashing
     * stores its replacement in the same field.
     */
    private void stopFlashing() {
        isFlashing = false;
        animationHandler.removeCallbacks(flashRunnable);
        mainLayout.setBackgroundColor(Color.parseColor("#2c3e50"));
    }

    /**
     * Scales from 1.0 to 1.15 around the view's centre in 500 ms and back, giving one
     * grow-and-shrink cycle per second until the view's animation is cleared.
     */
    private void startPulseAnimation(View view) {
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.15f, 1f, 1.15f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(500);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        view.startAnimation(pulse);
    }

    private void startShakeAnimation() {
        ObjectAnimator shakeX = ObjectAnimator.ofFloat(mainLayout, "translationX",
                0, 25, -25, 25, -25, 15, -15, 6, -6, 0);
        shakeX.setDuration(800);
        // repeatCount 10 means 11 plays of 800 ms, about 8.8 s of shaking per axis.
        shakeX.setRepeatCount(10);

        ObjectAnimator shakeY = ObjectAnimator.ofFloat(mainLayout, "translationY",
                0, 15, -15, 15, -15, 10, -10, 5, -5, 0);
        shakeY.setDuration(800);
        shakeY.setRepeatCount(10);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(shakeX, shakeY);
        animatorSet.start();

        // Vibrate with pattern
        long[] pattern = { 0, 200, 100, 200, 100, 200, 100, 200 };
        vibratePattern(pattern);
    }

    private void startCountdownPulse() {
        // ofArgb blends between yellow and red through ARGB values rather than as plain integers;
        // reverse mode makes it swing back each 500 ms.
        ValueAnimator colorAnimation = countdownPulse = ValueAnimator.ofArgb(Color.YELLOW, Color.RED);
        colorAnimation.setDuration(500);
        colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
        colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimation.addUpdateListener(animator -> {
            countdownText.setTextColor((int) animator.getAnimatedValue());
        });
        colorAnimation.start();
    }

    // ==================== PHASE SEQUENCE ====================

    private void startPhaseSequence() {
        // The alarm and the flashing start before the first phase and keep running through the P,
        // S and ongoing phases.
        playAlarmSound();
        startFlashingBackground();

        // Phase 1: Detection (0-2 seconds)
        updatePhase(AlertPhase.DETECTION);
        startPulseAnimation(phaseText);

        // DETECTION is shown for 2 s before the P-wave countdown begins.
        animationHandler.postDelayed(() -> {
            enterPWave();
        }, 2000);
    }

    private void enterPWave() {
        updatePhase(AlertPhase.P_WAVE_ETA);
        // The cast truncates, so 16.7 s becomes a 16-second countdown; any distance under 6 km
        // gives 0.
        int pWaitTime = (int) pWaveETA;
        startCountdown(pWaitTime, () -> enterSWave());
    }

    private void enterSWave() {
        updatePhase(AlertPhase.S_WAVE_EXPECTED);
        intensifyFlashing();
        // Only the gap after the P countdown is waited for; at 100 km, 28.57 - 16.67 = 11.9, so 11
        // seconds.
        int sWaitTime = (int) (sWaveETA - pWaveETA);
        startCountdown(sWaitTime, () -> enterOngoing());
    }

    /**
     * The old loop is removed first; otherwise two runnables would both change the background. The
     * new loop re-posts every 500 ms, faster than the 600 ms loop. It checks the same isFlashing
     * flag, so stopFlashing still ends it.
     */
    private void intensifyFlashing() {
        animationHandler.removeCallbacks(flashRunnable);
        flashRunnable = new Runnable() {
            private int intensity = 0;

            @Override
            public void run() {
                if (!isFlashing)
                    return;

                int baseColor = IntensityHelper.colorFor(mmi);
                // Çok hafif açıklaştır
                float factor = 0.1f + (intensity % 2) * 0.08f;
                int flashColor = lightenColor(baseColor, factor);

                mainLayout.setBackgroundColor(intensity % 2 == 0 ? flashColor : baseColor);
                intensity++;
                animationHandler.postDelayed(this, 500);
            }
        };
        animationHandler.post(flashRunnable);
    }

    private void enterOngoing() {
        updatePhase(AlertPhase.ONGOING);
        startShakeAnimation();
        // 15 saniye sonra POST_EVENT'e geç
        animationHandler.postDelayed(() -> enterPostEvent(), 15000);
    }

    private void enterPostEvent() {
        // Flashing is stopped before POST_EVENT, so no queued flash can overwrite the dark
        // background that updatePhase sets.
        stopFlashing();
        updatePhase(AlertPhase.POST_EVENT);
        showFeedbackButtons();
    }

    /**
     * Records the phase, then sets the texts and speech for it; the P phase also starts the colour
     * pulse and the S phase a strong vibration.
     */
    private void updatePhase(AlertPhase phase) {
        currentPhase = phase;

        switch (phase) {
            case DETECTION:
                String testPrefix = isTestMode ? "🧪 TEST - " : "";
                phaseText.setText(testPrefix + "🔍 DEPREM ALGILANDI!");
                // String.format uses the default locale, so decimals can show a comma. Example:
                // magnitude 6.0 and depth 10 give "Büyüklük: 6.0 Mw | Derinlik: 10 km".
                intensityText.setText(String.format(
                        "%sBüyüklük: %.1f Mw | Derinlik: %.0f km\n📍 %s\n📏 Mesafe: %.1f km | Şiddet: %s",
                        isTestMode ? "[TEST MODU]\n" : "",
                        magnitude, depthKm, cityName, distanceKm, IntensityHelper.describe(mmi)));
                speak(isTestMode ? "Test modu. Deprem algılandı." : "Dikkat! Deprem algılandı. Hazırlıklı olun.");
                break;

            case P_WAVE_ETA:
                phaseText.setText("🌊 P DALGASI GELİYOR!");
                instructionText.setText("⚡ Sakin olun ve güvenli pozisyona geçin\n🪑 Masa altına girin");
                speak("P dalgası geliyor. Masa altına girin.");
                startCountdownPulse();
                break;

            case S_WAVE_EXPECTED:
                phaseText.setText("⚠️ GÜÇLÜ SARSINTIBEKLEN İYOR!");
                instructionText.setText("🚨 MASANIN ALTINA GİRİN!\n🪟 PENCERELERDEN UZAK DURUN!\n🧱 DÜŞECEK EŞYALARA DİKKAT!");
                speak("Dikkat! Güçlü sarsıntı bekleniyor. Kapanın ve tutunun.");
                // Güçlü sarsıntı - yoğun titreşim paterni
                long[] strongPattern = { 0, 500, 200, 500, 200, 500 };
                vibratePattern(strongPattern);
                break;

            case ONGOING:
                phaseText.setText("🔴 SARSINTIBAŞLADI!");
                instructionText.setText("🛡️ KAPANIN VE TUTUNUN!\n⏳ Sarsıntı bitene kadar bekleyin");
                speak("Sarsıntı başladı. Sakin kalın ve tutunun.");
                break;

            case POST_EVENT:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // stop ends the looping alarm, but the player is kept until onDestroy releases
                    // it.
                    mediaPlayer.stop();
                }
                phaseText.setText("✅ SARSINTISONLANDI");
                instructionText.setText("Depremi hissettiniz mi?\nGeri bildiriminiz önemli!");
                speak("Sarsıntı sona erdi. Depremi hissettiyseniz lütfen bildirin.");
                mainLayout.setBackgroundColor(Color.parseColor("#2c3e50"));
                break;
        }
    }

    /**
     * The progress bar maximum is in seconds, and the countdown gets the same value as
     * milliseconds; for example 16 gives 16000 ms. onFinish is what moves the sequence to the next
     * phase.
     */
    private void startCountdown(int seconds, Runnable onFinish) {
        progressBar.setMax(seconds);

        countdown = new ProfessionalWarningCountdown(this, seconds * 1000L, seconds, onFinish);
        countdown.start();
    }

    // ==================== USER FEEDBACK ====================

    private void showFeedbackButtons() {
        // The buttons scale in from nothing at their centre over 300 ms.
        feedbackLayout.setVisibility(LinearLayout.VISIBLE);

        // Scale-in animation
        Animation fadeIn = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        fadeIn.setDuration(300);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        feedbackLayout.startAnimation(fadeIn);

        // Auto close after 30 seconds
        animationHandler.postDelayed(() -> {
            // Skips a second finish when a report has already closed the screen.
            if (!isFinishing()) {
                finish();
            }
        }, 30000);
    }

    private void onFeltClicked(View v) {
        submitFeedback(true);
    }

    private void onNotFeltClicked(View v) {
        submitFeedback(false);
    }

    private void submitFeedback(boolean felt) {
        // Both buttons are disabled first, so one alert can send at most one report.
        feltButton.setEnabled(false);
        notFeltButton.setEnabled(false);

        if (felt) {
            instructionText.setText("📤 Geri bildiriminiz gönderiliyor...\nTeşekkürler!");
            speak("Geri bildiriminiz için teşekkürler.");
            sendUserReport();
        } else {
            instructionText.setText("✅ Geri bildiriminiz alındı.\nTeşekkürler!");
            speak("Geri bildiriminiz için teşekkürler.");
            // "Not felt" sends nothing and just closes after 2 s.
            animationHandler.postDelayed(this::closeAfterReport, 2000);
        }
    }

    private void sendUserReport() {
        // Runs on the executor because geocoding and HTTP block.
        executor.execute(() -> {
            try {
                // Şehir bilgisini al
                String userCity = "";
                try {
                    Geocoder geocoder = new Geocoder(this, new Locale("tr", "TR"));
                    List<Address> addresses = geocoder.getFromLocation(userLat, userLon, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        userCity = addresses.get(0).getAdminArea();
                        if (userCity == null)
                            userCity = addresses.get(0).getLocality();
                    }
                } catch (Exception e) {
                    // Falls back to the epicentre's city on any error, or when the lookup gives
                    // null or an empty name.
                    userCity = cityName;
                }

                if (userCity == null || userCity.isEmpty())
                    userCity = cityName;

                // Hissedilen şiddeti hesapla
                int feltMmi = IntensityHelper.computeIntensity(magnitude, distanceKm);

                // JSON oluştur
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String earthquakeDate = sdf.format(new Date(earthquakeTime));

                JSONObject json = new JSONObject();
                json.put("source", "user_report");
                json.put("magnitude", magnitude);
                json.put("latitude", eqLat);
                json.put("longitude", eqLon);
                json.put("depth", depthKm);
                json.put("location", cityName);
                json.put("time", earthquakeDate);
                json.put("feltIntensity", feltMmi);
                json.put("feltIntensityDesc", IntensityHelper.describe(feltMmi));
                json.put("userLatitude", userLat);
                json.put("userLongitude", userLon);
                json.put("userCity", userCity);
                json.put("distanceKm", distanceKm);
                json.put("reportedAt", sdf.format(new Date()));

                // API'ye gönder
                URL url = new URL(API_URL + "/user-earthquake-report");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                try (OutputStream os = conn.getOutputStream()) {
                    // The body is sent as UTF-8 so the Turkish city names keep their letters.
                    os.write(json.toString().getBytes("UTF-8"));
                }

                // getResponseCode waits for the status; the connect and read timeouts are 10 s
                // each, and a timeout throws into the catch below.
                int responseCode = conn.getResponseCode();
                conn.disconnect();
                Log.d(TAG, "User report sent, response: " + responseCode);

                // Copied into a final local because userCity is reassigned and the lambda needs an
                // effectively final value.
                final String finalCity = userCity;
                // View updates go back to the main thread. Both success (200 or 201) and any other
                // status close the screen after 3 s.
                runOnUiThread(() -> {
                    if (responseCode == 200 || responseCode == 201) {
                        instructionText.setText(
                                "✅ Bildiriminiz kaydedildi!\n" +
                                        "Şiddet: " + IntensityHelper.describe(feltMmi) + "\n" +
                                        "Konum: " + finalCity);
                    } else {
                        instructionText.setText("⚠️ Bildirim gönderilemedi.\nDaha sonra tekrar deneyin.");
                    }
                    animationHandler.postDelayed(this::closeAfterReport, 3000);
                });

            } catch (Exception e) {
                Log.e(TAG, "Failed to send user report", e);
                // Exceptions from geocoding setup, JSON, or the connection all end in the same
                // connection-error message.
                runOnUiThread(this::showReportFailure);
            }
        });
    }

    private void closeAfterReport() {
        finish();
    }

    /**
     * Shows the error, then closes the screen after 3 s.
     */
    private void showReportFailure() {
        instructionText.setText("⚠️ Bağlantı hatası.\nBildirim kaydedilemedi.");
        animationHandler.postDelayed(this::finish, 3000);
    }

    // ==================== LIFECYCLE ====================

    @Override
    public void onDestroy() {
        // Clearing isFlashing and then every handler message drops the pending phase changes,
        // flashes and auto-close.
        super.onDestroy();

        isFlashing = false;

        if (animationHandler != null) {
            animationHandler.removeCallbacksAndMessages(null);
        }

        if (countdown != null) {
            countdown.cancel();
        }

        if (countdownPulse != null) {
            countdownPulse.cancel();
        }

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            // The player is released and nulled so its native resources are freed and no later
            // check uses a released player.
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // isHeld is checked first because the 5-minute timeout may already have released the lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        if (mapView != null) {
            // Stop the map's pending updates and destroy the Mapbox view
            Handler updateHandler = mapView.handler;
            if (updateHandler != null) {
                Runnable updateRunnable = mapView.pulseRunnable;
                if (updateRunnable != null) {
                    updateHandler.removeCallbacks(updateRunnable);
                }
            }
            MapView mapboxView = mapView.mapView;
            if (mapboxView != null) {
                mapboxView.onDestroy();
            }
        }

        if (executor != null) {
            // shutdown accepts no new tasks but lets a report already running finish.
            executor.shutdown();
        }
    }

    // ==================== HELPER ACCESS ====================

    public static TextView getCountdownText(ProfessionalEarlyWarningActivity activity) {
        // These static methods read, write or run private members of the given activity for code
        // outside this class.
        return activity.countdownText;
    }

    public static ProgressBar getProgressBar(ProfessionalEarlyWarningActivity activity) {
        return activity.progressBar;
    }

    public static boolean isFlashing(ProfessionalEarlyWarningActivity activity) {
        return activity.isFlashing;
    }

    public static int getFlashCount(ProfessionalEarlyWarningActivity activity) {
        return activity.flashCount;
    }

    /**
     * Lets another class reset or step the counter whose parity picks the flash colour.
     */
    public static void setFlashCount(ProfessionalEarlyWarningActivity activity, int flashCount) {
        activity.flashCount = flashCount;
    }

    public static int getMmi(ProfessionalEarlyWarningActivity activity) {
        return activity.mmi;
    }

    public static LinearLayout getMainLayout(ProfessionalEarlyWarningActivity activity) {
        return activity.mainLayout;
    }

    public static Handler getAnimationHandler(ProfessionalEarlyWarningActivity activity) {
        return activity.animationHandler;
    }

    public static void onPulseUpdate(ProfessionalEarlyWarningActivity activity, ValueAnimator animator) {
        // Does the same as the update listener in startCountdownPulse: it applies the animator's
        // current ARGB value to the countdown text.
        activity.countdownText.setTextColor((int) animator.getAnimatedValue());
    }

    public static void onFeltClicked(ProfessionalEarlyWarningActivity activity, View v) {
        activity.onFeltClicked(v);
    }

    public static void onNotFeltClicked(ProfessionalEarlyWarningActivity activity, View v) {
        activity.onNotFeltClicked(v);
    }

    public static void showConnectionError(ProfessionalEarlyWarningActivity activity) {
        activity.showReportFailure();
    }

    public static void runPWavePhase(ProfessionalEarlyWarningActivity activity) {
        // Each run method enters its phase immediately, skipping the delay or countdown that would
        // normally lead to it.
        activity.enterPWave();
    }

    public static void runSWavePhase(ProfessionalEarlyWarningActivity activity) {
        activity.enterSWave();
    }

    public static void runOngoingPhase(ProfessionalEarlyWarningActivity activity) {
        activity.enterOngoing();
    }

    public static void runPostEventPhase(ProfessionalEarlyWarningActivity activity) {
        activity.enterPostEvent();
    }

    public static void finishAfterReport(ProfessionalEarlyWarningActivity activity) {
        // This method and finishFromReport below both just call closeAfterReport.
        activity.closeAfterReport();
    }

    public static void finishFromReport(ProfessionalEarlyWarningActivity activity) {
        activity.closeAfterReport();
    }

    public static void finishIfIdle(ProfessionalEarlyWarningActivity activity) {
        // Applies the same isFinishing check as the 30-second auto-close.
        if (!activity.isFinishing()) activity.finish();
    }

    public static void sendReportTask(ProfessionalEarlyWarningActivity activity) {
        // Starts the background report upload without disabling the feedback buttons, which
        // submitFeedback would do.
        activity.sendUserReport();
    }
}
