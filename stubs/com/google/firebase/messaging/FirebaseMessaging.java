// Stand-in for Firebase (com.google.firebase, served only as .aar files): Cloud Messaging; it keeps the topics subscribed to
// and gives the device's messaging token, unless a test's call has made the token request fail.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    public final List<String> topics = new ArrayList<>();
    public final String token = UUID.randomUUID().toString();
    public Exception tokenFailure;

    public static FirebaseMessaging getInstance() { return instance; }

    public Task<Void> subscribeToTopic(String topic) {
        // Keeps any name; the SDK rejects invalid topic names.
        topics.add(topic);
        return new Task<>(null, null);
    }

    public Task<String> getToken() { return new Task<>(tokenFailure == null ? token : null, tokenFailure); }
}
