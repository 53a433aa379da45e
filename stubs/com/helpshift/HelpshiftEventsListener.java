// Stand-in for Helpshift (com.helpshift, served only as an .aar): the listener of Helpshift's events.
package com.helpshift;

import java.util.Map;

public interface HelpshiftEventsListener {
    void onEventOccurred(String eventName, Map<String, Object> data);
    void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason reason);
}
