// Stand-in for OneSignal (com.onesignal, served only as an .aar): it keeps the user logged in and whether the
// notification permission was asked for; the device's answer is yes.
package com.onesignal;

import java.util.function.Consumer;

public class OneSignal {
    public static String externalId;
    public static boolean permissionRequested;
    private static final Notifications notifications = new Notifications();

    public static Notifications getNotifications() { return notifications; }

    public static void login(String id) { externalId = id; }

    public static class Notifications {
        public void requestPermission(boolean fallbackToSettings, Consumer<ContinueResult<Boolean>> continuation) {
            permissionRequested = true;
            continuation.accept(new ContinueResult<>(true, true, null));
        }
    }
}
