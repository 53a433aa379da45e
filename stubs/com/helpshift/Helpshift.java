// Stand-in for Helpshift (com.helpshift, served only as an .aar): the support desk. It keeps what it was given: the
// install, the user logged in, the FAQ screen's configuration, the push token and the pushes handed to it. The
// unread count, which a test's call may set, reaches the events listener when asked for.
package com.helpshift;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Helpshift {
    public static String platformId;
    public static Map<String, String> user;
    public static Map<String, Object> faqConfig;
    public static String pushToken;
    public static final List<Map<String, String>> pushes = new ArrayList<>();
    public static int unreadCount;
    private static HelpshiftEventsListener listener;

    public static void install(Application application, String platformId, String domain, Map<String, Object> config) throws UnsupportedOSVersionException {
        Helpshift.platformId = platformId;
    }

    public static void setHelpshiftEventsListener(HelpshiftEventsListener eventsListener) { listener = eventsListener; }

    public static void requestUnreadMessageCount(boolean fromServer) {
        if (listener != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("count", unreadCount);
            data.put("fromCache", !fromServer);
            listener.onEventOccurred("receivedUnreadMessageCount", data);
        }
    }

    public static void clearAnonymousUserOnLogin() {}

    public static void logout() { user = null; }

    public static void login(Map<String, String> userData) { user = userData; }

    public static void showFAQs(Activity activity, Map<String, Object> config) { faqConfig = config; }

    public static void registerPushToken(String token) { pushToken = token; }

    public static void handlePush(Map<String, String> data) { pushes.add(data); }
}
