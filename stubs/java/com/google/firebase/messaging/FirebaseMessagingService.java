// Stand-in for Firebase Cloud Messaging's service base class (com.google.firebase:firebase-messaging,
// com.google.firebase.messaging.FirebaseMessagingService). The real one receives messages from Google
// Play services and calls onMessageReceived / onNewToken; here a message is delivered by calling
// onMessageReceived directly on the created service (see RemoteMessage.create).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each message delivered to the app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the device's token changes. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
