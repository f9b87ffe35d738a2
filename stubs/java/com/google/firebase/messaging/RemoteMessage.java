// Stand-in for Firebase Cloud Messaging's message type (com.google.firebase:firebase-messaging,
// com.google.firebase.messaging.RemoteMessage): the sender, the data payload and the optional
// notification block. create(...) builds one for whoever delivers it (the start command, tests),
// as the push library builds it from what Google's servers sent.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    private RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data;
        this.notification = notification;
    }

    /** A message from a sender with a data map and, when body is not null, a notification block. */
    public static RemoteMessage create(String from, Map<String, String> data, String notificationBody) {
        Map<String, String> copy = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
        return new RemoteMessage(from, copy, notificationBody == null ? null : new Notification(notificationBody));
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
