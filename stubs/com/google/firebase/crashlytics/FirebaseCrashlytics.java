// Stand-in for Firebase (com.google.firebase, served only as .aar files): Crashlytics; it keeps the user id and the lines logged.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    public final List<String> logs = new ArrayList<>();
    public String userId;
    public boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() { return instance; }

    public void setCrashlyticsCollectionEnabled(boolean enabled) { collectionEnabled = enabled; }
    public void log(String message) { logs.add(message); }
    public void recordException(Throwable throwable) { logs.add(throwable.toString()); }
    public void setUserId(String id) { userId = id; }
}
