/*
 * Keeps three values in memory: the player's consent flag, the time the choice was made and
 * whether it has been uploaded. These are mirrored in GDPRStorage so they survive restarts.
 * validate loads them into fields, setConsentGiven replaces them and marks them unsent, and
 * updateBackend uploads them and marks them sent once the uploader reports completion. Every
 * public method first checks that setup supplied an Application and throws otherwise.
 */
package com.bradero.gdpr;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.bradero.gdpr.internal.GDPRBackendUploader;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class GDPRConsentImpl extends GDPRConsent {
    private static final String TAG = "GDPRConsent";
    /**
     * Set by setup and null until then, which checkSetup treats as a usage error.
     */
    private Application application;
    private String consentOptionTime;
    private boolean consented;
    private boolean sent;

    GDPRConsentImpl() {
    }

    @Override
    public void setup(Application application) {
        this.application = application;
    }

    @Override
    public boolean validate() {
        checkSetup();
        // Stored values default to false, null and false if they were never written.
        this.consented = GDPRStorage.getGdprConsent(this.application.getApplicationContext());
        this.consentOptionTime = GDPRStorage.getGdprOptionDate(this.application.getApplicationContext());
        this.sent = GDPRStorage.getGdprOptionSent(this.application.getApplicationContext());
        Log.d(TAG, "Validate - consented: " + this.consented + ", option time: " + this.consentOptionTime + ", sent: " + this.sent);
        return this.consented;
    }

    @Override
    public void requestConsent(Activity activity) {
        checkSetup();
        createGDPRDialog(activity, GDPRActivityEnum.GDPR_CONSENT);
    }

    @Override
    public void showUserDeclinedDialog(Activity activity) {
        checkSetup();
        createGDPRDialog(activity, GDPRActivityEnum.GDPR_ASK_AGAIN);
    }

    @Override
    public void setConsentGiven(boolean consented) {
        checkSetup();
        this.consented = consented;
        // A new choice gets a new timestamp and is marked unsent, so updateBackend must run again
        // to report it.
        this.consentOptionTime = getFormatedDate();
        this.sent = false;
        Log.d(TAG, "Received user option - consent given: " + this.consented);
        GDPRStorage.setGdprConsent(this.application.getApplicationContext(), this.consented);
        GDPRStorage.setGdprOptionDate(this.application.getApplicationContext(), this.consentOptionTime);
        GDPRStorage.setGdprOptionSent(this.application.getApplicationContext(), this.sent);
    }

    @Override
    public void updateBackend(String globalId) {
        checkSetup();
        // Sends the current in-memory values, so validate or setConsentGiven should have run
        // first; sent stays false unless the callback fires.
        GDPRBackendUploader.updateConsent(this.consented, globalId, this.consentOptionTime, this.application.getApplicationContext(), new GDPRBackendUploader.OnUpdateComplete() {
            @Override
            public void onUpdateComplete() {
                GDPRConsentImpl.this.sent = true;
                GDPRStorage.setGdprOptionSent(GDPRConsentImpl.this.application.getApplicationContext(), GDPRConsentImpl.this.sent);
                Log.d(GDPRConsentImpl.TAG, "-- Backend was updated");
            }
        });
    }

    @Override
    public void clearConsentInfo() {
        checkSetup();
        Log.d(TAG, "Clear consent info");
        GDPRStorage.clearConsentInfo(this.application.getApplicationContext());
    }

    @Override
    public boolean backendIsUpdated() {
        checkSetup();
        // In-memory flag only, as last loaded by validate or changed by setConsentGiven or the
        // upload callback.
        return this.sent;
    }

    private void checkSetup() {
        if (this.application == null) {
            throw new RuntimeException("setup(app) should be called before using any other methods in this class.");
        }
    }

    private String getFormatedDate() {
        // Local time with milliseconds after a colon rather than a dot; the time part HH:mm:ss:SSS
        // comes out like 14:05:09:007.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(Calendar.getInstance().getTime());
    }

    private void createGDPRDialog(Activity activity, GDPRActivityEnum gdprActivityEnum) {
        Intent myIntent = new Intent(this.application.getApplicationContext(), GDPRActivity.class);
        gdprActivityEnum.attachTo(myIntent);
        // Uses GDPR_ACTIVITY_CODE so the calling activity's onActivityResult receives
        // GDPRActivity's result codes.
        activity.startActivityForResult(myIntent, GDPRActivity.GDPR_ACTIVITY_CODE);
    }
}
