// Stand-in for Firebase (com.google.firebase, served only as .aar files): Analytics; it keeps the names of the events logged.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    public static final List<String> events = new ArrayList<>();
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) { return instance; }

    public void logEvent(String name, Bundle params) { events.add(name); }
}
