// Stand-in for Firebase Cloud Messaging's client entry point (com.google.firebase:firebase-messaging,
// com.google.firebase.messaging.FirebaseMessaging): getInstance() and getToken(). The real library
// gets a registration token from Google's servers; here the token is made once on the device
// (random) and kept in the app's SharedPreferences, so later calls return the same token.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {

    private static final String PREFS_NAME = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "fcm_token";

    private static FirebaseMessaging instance;

    // Used only when no application is running in this process
    private String processToken;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** Completes at once with the device's token, or fails with what prevented reading it. */
    public Task<String> getToken() {
        try {
            return Tasks.forResult(obtainToken());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private synchronized String obtainToken() throws Exception {
        Context app = (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        if (app == null) {
            if (processToken == null) {
                processToken = newToken();
            }
            return processToken;
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = newToken();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    // Same shape as a real token: an instance id, ":APA91b", then a long random part
    private static String newToken() {
        SecureRandom random = new SecureRandom();
        byte[] id = new byte[8];
        byte[] body = new byte[100];
        random.nextBytes(id);
        random.nextBytes(body);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(id) + ":APA91b" + encoder.encodeToString(body);
    }
}
