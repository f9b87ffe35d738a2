package com.zenlalor.epicentra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polygon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import app.quake.EpicenterMapView;
import app.quake.Permissions;

/**
 * The host's part of the start command: runs the app under Robolectric, its host here, plays the
 * device and the system for the app's entry points and prints what the app did. The entry point
 * is picked with -Dapp="MODE ARGUMENTS":
 *   start                             MainActivity with its permissions granted
 *   denied                            MainActivity without them (the request path)
 *   boot ACTION                       a boot broadcast to BootReceiver
 *   push {"type":...} [BODY]          a push message (its data as JSON, an optional notification
 *                                     body) to FCMService
 *   token TOKEN                       the push service hands FCMService a new token
 *   alert magnitude=5.1,eta=12,...    an alert broadcast (string extras) to EarthquakeAlertReceiver
 *   plugin METHOD {...} METHOD {...}  SeismicMonitoring calls in order, as the page makes them
 *   service NAME [peer] x,y,z;x,y,z   a service fed with accelerometer samples (50 Hz); "peer" first
 *                                     sends another device's report, as a second phone would
 *   activity NAME k=v,...             one of the app's screens opened with those extras
 * "launch k=v,..." before a mode starts MainActivity with those extras. Afterwards each of the
 * app's own activities that the app asked to start is opened as the system does and shown until
 * it finishes (at most 60 s); a trailing "tap LABEL" taps the button whose text contains LABEL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Page.class)
public class AppHost {

    public static final String BACKEND = "http://127.0.0.1:3009/api";
    public static final double LATITUDE = 41.0151;
    public static final double LONGITUDE = 28.9795;
    /** The device's ANDROID_ID. */
    public static final String DEVICE = "host-phone";
    /** JavaScript the app evaluated into the page, in order. */
    public static final List<String> evaluated = new CopyOnWriteArrayList<>();

    /** The page's WebView: keeps every script the app evaluates into it. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            evaluated.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Test
    public void run() throws Exception {
        String command = System.getProperty("app", "start").trim();
        int at = command.lastIndexOf(" tap ");
        String tap = at < 0 ? null : command.substring(at + 5).trim();
        command = at < 0 ? command : command.substring(0, at);
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(app, MainActivity.class);
        if (command.startsWith("launch ")) {
            String[] extras = command.split("\\s+", 3);
            extras(launch, extras[1]);
            command = extras[2];
        }
        String[] arg = command.split("\\s+", 2);
        String rest = arg.length > 1 ? arg[1] : "";
        device(app, !arg[0].equals("denied"));
        switch (arg[0]) {
            case "start":
            case "denied": {
                org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(startMain(launch)).getLastRequestedPermission();
                System.out.println("HOST> permission request: " + (asked == null ? "none" : java.util.Arrays.toString(asked.requestedPermissions)));
                settle(12000);
                Location moved = location(LATITUDE + 0.01, LONGITUDE + 0.01);
                System.out.println("HOST> device location set: " + moved.getLatitude() + "," + moved.getLongitude());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
                settle(3000);
                break;
            }
            case "boot":
                new BootReceiver().onReceive(app, new Intent(rest));
                break;
            case "push": {
                String[] message = rest.split("(?<=})\\s+", 2); // the data, then a notification body
                JSONObject json = new JSONObject(message[0]);
                Map<String, String> data = new HashMap<>();
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, json.getString(key));
                }
                FCMService service = Robolectric.buildService(FCMService.class).create().get();
                service.onMessageReceived(RemoteMessage.create("host", data, message.length > 1 ? message[1] : null));
                break;
            }
            case "token":
                Robolectric.buildService(FCMService.class).create().get().onNewToken(rest);
                break;
            case "alert":
                new EarthquakeAlertReceiver().onReceive(app, extras(new Intent(), rest));
                break;
            case "activity": {
                String[] screen = (rest + " ").split("\\s+", 2);
                show(extras(new Intent(app, Class.forName("com.zenlalor.epicentra." + screen[0])), screen[1].trim()), tap);
                break;
            }
            case "plugin": {
                MainActivity activity = startMain(launch);
                settle(6000);
                JSONTokener calls = new JSONTokener(rest);
                ServiceController<SeismicMonitoringService> monitoring = null;
                for (char c; (c = calls.nextClean()) != 0; ) {
                    calls.back();
                    String method = calls.nextValue().toString();
                    boolean options = (c = calls.nextClean()) == '{';
                    if (c != 0) calls.back();
                    callPlugin(activity, method, options ? calls.nextValue().toString() : "{}");
                    // The system's part: run the monitoring service the plugin started, stop it when asked
                    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                        if (i.getComponent().getClassName().equals(SeismicMonitoringService.class.getName())) {
                            System.out.println("HOST> running " + i + " " + i.getExtras());
                            monitoring = monitoring != null ? monitoring : Robolectric.buildService(SeismicMonitoringService.class, i).create();
                            monitoring.withIntent(i).startCommand(0, 1);
                        }
                    }
                    if (monitoring != null && shadowOf(app).getNextStoppedService() != null) {
                        System.out.println("HOST> stopping SeismicMonitoringService");
                        monitoring.destroy();
                        monitoring = null;
                    }
                }
                settle(3000);
                break;
            }
            case "service": {
                String[] service = rest.split("\\s+", 3);
                boolean peer = service[1].equals("peer");
                String samples = peer ? service[2] : rest.split("\\s+", 2)[1];
                Service started = startService(Class.forName("com.zenlalor.epicentra." + service[0]).asSubclass(Service.class));
                if (peer) {
                    post("/sensor-report", "{\"deviceId\":\"peer-phone\",\"latitude\":" + LATITUDE + ",\"longitude\":" + LONGITUDE + ",\"magnitude\":1.5}");
                    post("/seismic-report", "{\"deviceId\":\"peer-phone\",\"latitude\":" + LATITUDE + ",\"longitude\":" + LONGITUDE
                            + ",\"acceleration\":{\"x\":1.2,\"y\":0.8,\"z\":9.9}}");
                }
                feed(started, samples.startsWith("@") ? new String(Files.readAllBytes(Paths.get(samples.substring(1)))) : samples);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown mode: " + arg[0]);
        }
        settle(6000);
        List<Intent> asked = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) asked.add(0, i);
        for (Intent i : asked) {
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) show(i, tap);
        }
        report(app, asked);
    }

    /** String extras from "k=v,k=v", with isTest as a boolean, as the app's senders put them. */
    public static Intent extras(Intent intent, String pairs) {
        for (String pair : pairs.isEmpty() ? new String[0] : pairs.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("isTest")) intent.putExtra("isTest", Boolean.parseBoolean(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        return intent;
    }

    /**
     * The system's part for an activity the app asked for: launches it with that intent and runs
     * the main looper in frame steps until it finishes or 60 s pass, printing the screen each time
     * it changes; taps the button whose text contains tap once it shows.
     */
    public static void show(Intent intent, String tap) throws Exception {
        ShadowChoreographer.setPaused(true); // frames on the looper, as a device's clock runs
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        System.out.println("HOST> ===== " + intent.getComponent().getShortClassName() + " opened " + intent.getExtras() + " =====");
        String last = "";
        long t = 0;
        for (; t <= 60000 && !activity.isFinishing(); t += 10) {
            ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            StringBuilder shown = new StringBuilder(root.getBackground() instanceof ColorDrawable
                    ? String.format("background #%08X", ((ColorDrawable) root.getBackground()).getColor()) : "");
            View button = screen(root, shown, tap);
            if (!shown.toString().equals(last)) {
                System.out.printf("SCREEN> %5.2f s | %s%n", t / 1000.0, shown.toString().replace("\n", " / "));
                last = shown.toString();
            }
            if (button != null) {
                System.out.println("HOST> tapping " + ((TextView) button).getText());
                button.performClick();
                tap = null;
            }
            frame(t);
        }
        System.out.println("HOST> " + intent.getComponent().getShortClassName() + (activity.isFinishing() ? " finished" : " still open") + " after " + t / 1000.0 + " s");
    }

    /** Adds what view shows to shown: its visible texts, and the map's markers and rings; returns the button to tap. */
    private static View screen(View view, StringBuilder shown, String tap) {
        View button = null;
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append(" | ").append(((TextView) view).getText());
            if (view instanceof Button && tap != null && view.isEnabled() && ((TextView) view).getText().toString().contains(tap)) button = view;
        }
        if (view instanceof EpicenterMapView && ((EpicenterMapView) view).map != null) {
            EpicenterMapView map = (EpicenterMapView) view;
            for (Marker marker : map.map.getMarkers()) {
                shown.append(String.format(" | marker %s %.4f,%.4f", marker.getTitle(), marker.getPosition().getLatitude(), marker.getPosition().getLongitude()));
            }
            shown.append(" | rings");
            for (Polygon ring : map.map.getPolygons()) shown.append(String.format(" %.0f km", Math.floor(radiusKm(ring, map) / 10) * 10));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = screen(((ViewGroup) view).getChildAt(i), shown, tap);
            button = button != null ? button : found;
        }
        return button;
    }

    /** A ring's radius: the distance from the map's epicentre to its northernmost point. */
    public static double radiusKm(Polygon ring, EpicenterMapView map) {
        float[] d = new float[1];
        Location.distanceBetween(map.epicenterLatitude, map.epicenterLongitude,
                ring.getPoints().get(16).getLatitude(), ring.getPoints().get(16).getLongitude(), d);
        return d[0] / 1000;
    }

    /**
     * The device: a WebView, the permissions (granted or not), overlay permission, a known location,
     * an accelerometer, media the player can play, a locked keyguard and an ANDROID_ID.
     */
    public static void device(Application app, boolean granted) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        if (granted) {
            shadowOf(app).grantPermissions(Permissions.PERMISSIONS);
        }
        ShadowSettings.setCanDrawOverlays(granted);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LATITUDE, LONGITUDE));
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    public static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    public static MainActivity startMain(Intent launch) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        if (activity.getBridge() == null) {
            throw new IllegalStateException("Capacitor's bridge was not built");
        }
        return activity;
    }

    public static <T extends Service> T startService(Class<T> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra("latitude", LATITUDE);
        intent.putExtra("longitude", LONGITUDE);
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        settle(3000);
        return service;
    }

    /** Runs the main looper through ms of app time, letting the app's own threads work in real time. */
    public static void settle(long ms) {
        for (long t = 0; t < ms; t += 10) frame(t);
    }

    /** One 10 ms frame at app time t; every 100 ms the other loopers run and the app's threads get 15 ms. */
    public static void frame(long t) {
        if (t % 100 == 0) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** The page's call: a message to Capacitor's bridge through its JavaScript interface. */
    public static void callPlugin(MainActivity activity, String method, String options) throws Exception {
        MessageHandler handler = (MessageHandler) ((ShadowWebView) org.robolectric.shadow.api.Shadow
                .extract(activity.getBridge().getWebView())).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", method + "-1")
                .put("pluginId", "SeismicMonitoring").put("methodName", method)
                .put("options", new JSONObject(options)).toString());
        settle(2000);
    }

    /** Feeds accelerometer samples "x,y,z;x,y,z" (or whitespace separated) at 50 Hz. */
    public static void feed(Service service, String samples) {
        SensorManager sm = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        long time = 1_000_000_000L;
        int count = 0;
        for (String sample : samples.trim().split("[;\\s]+")) {
            String[] v = sample.split(",");
            time += 20_000_000L;
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[]{Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2])})
                    .setTimestamp(time).build());
            if (++count % 50 == 0) {
                settle(1000);
            }
        }
    }

    public static String post(String path, String json) throws Exception {
        return http("POST", BACKEND + path, json);
    }

    /** What the backend stand-in recorded. */
    public static JSONArray recorded() throws Exception {
        return new JSONArray(http("GET", BACKEND + "/recorded", null));
    }

    public static void clearBackend() throws Exception {
        http("DELETE", BACKEND + "/recorded", null);
    }

    public static String http(String method, String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(3000);
        if (body != null) {
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    private static void report(Application app, List<Intent> asked) {
        System.out.println("HOST> ===== JavaScript evaluated into the page =====");
        for (String script : evaluated) System.out.println("JS> " + script);
        System.out.println("HOST> ===== What the app asked the system for =====");
        for (Intent i : asked) System.out.println("activity> " + i + " " + i.getExtras());
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) System.out.println("service> " + i + " " + i.getExtras());
        for (Intent i : shadowOf(app).getBroadcastIntents()) System.out.println("broadcast> " + i + " " + i.getExtras());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification> " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + (n.fullScreenIntent != null ? " | full-screen" : ""));
        }
        android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            System.out.println("alarm> type " + a.getType() + " at " + a.getTriggerAtMs());
        }
        try {
            System.out.println("HOST> ===== Backend stand-in recorded =====\n" + recorded().toString(1));
        } catch (Exception e) {
            System.out.println("HOST> backend stand-in not reachable: " + e);
        }
    }
}
