// Stand-in for Firebase (com.google.firebase, served only as .aar files): Remote Config's settings.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private long minimumFetchInterval = 43200;

    public long getMinimumFetchIntervalInSeconds() { return minimumFetchInterval; }

    public static class Builder {
        private final FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings();

        /**
         * Takes negatives, which the SDK rejects.
         */
        public Builder setMinimumFetchIntervalInSeconds(long seconds) { settings.minimumFetchInterval = seconds; return this; }
        public FirebaseRemoteConfigSettings build() { return settings; }
    }
}
