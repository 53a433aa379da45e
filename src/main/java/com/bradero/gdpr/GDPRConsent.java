/*
 * Public GDPR consent API. A single GDPRConsentImpl is created when the class loads and is handed
 * out by getInstance. setup must be called with the Application before any other method.
 */
package com.bradero.gdpr;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public abstract class GDPRConsent {
    protected static Context context = null;
    protected static final GDPRConsent instance = new GDPRConsentImpl();

    public abstract boolean backendIsUpdated();

    public abstract void clearConsentInfo();

    public abstract void requestConsent(Activity currentActivity);

    public abstract void setConsentGiven(boolean hasConsent);

    public abstract void setup(Application application);

    public abstract void showUserDeclinedDialog(Activity currentActivity);

    public abstract void updateBackend(String globalId);

    public abstract boolean validate();

    protected GDPRConsent() {
    }

    /**
     * Returns the same object on every call.
     */
    public static GDPRConsent getInstance() {
        return instance;
    }
}
