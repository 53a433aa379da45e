/*
 * Sends a player's GDPR consent or opt-out to a remote HTTP endpoint. The public updateConsent
 * builds a JSON body from the consent flag and date and wraps it in a string entity. The private
 * overload posts that entity asynchronously to the consent address with the global id appended. It
 * calls the caller's callback only on a 200 response, and on a transport failure it schedules the
 * same post again after a fixed delay.
 */
package com.bradero.gdpr.internal;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to communicate with Backend server, sending various GDPR
 * related data to it
 */
public class GDPRBackendUploader {
    /**
     * Delay before a failed post is retried; it is multiplied by 1000 when scheduling, so 15 gives
     * 15000 ms.
     */
    private static final double CONNECTION_RETRY_INTERVAL = 15; // seconds

    private static final String TAG = "BraderoGDPR";
    private static final String CONSENT_URL = "https://api.consent-service.example/playerprofile/consent/";

    // The system property bradero.consent.url, when set, points the upload at another address.
    private static String consentUrl() {
        // Read on every call, so each retry picks up a changed property; the global id is
        // concatenated straight after this value, matching the trailing slash of the default.
        return System.getProperty("bradero.consent.url", CONSENT_URL);
    }

    public interface OnUpdateComplete {
        void onUpdateComplete();
    }

    public static void updateConsent(boolean consentGiven, String globalId, String consentGivenDate, final Context context, final OnUpdateComplete callback) {
        Log.d(TAG, "[GHGDPRBackendUploader] updateBackend");

        JSONObject requestParams = new JSONObject();
        try {
            // Consent given yields {"consent":true,"consentDate":date}; a refusal yields only
            // {"optOutDate":date}, with the same date argument used in both cases.
            if (consentGiven) {
                requestParams.put("consent", consentGiven);
                requestParams.put("consentDate", consentGivenDate);
            } else {
                requestParams.put("optOutDate", consentGivenDate);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception", e);
        }

        try {
            Log.d(TAG, "Trying to send consent data to the backend");
            Log.d(TAG, "Request params: " + requestParams.toString());
            final StringEntity stringEntity = new StringEntity(requestParams.toString());

            // A failure while building the JSON above is only logged, so whatever fields were
            // already set are still sent.
            updateConsent(globalId, stringEntity, context, callback);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "JSON Exception", e);
            e.printStackTrace();
        }

    }

    private static void updateConsent(final String globalId, final StringEntity entity, final Context context, final OnUpdateComplete callback) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Content-Type", "application/json");

        Log.d(TAG, "Request URL: " + consentUrl() + globalId);

        client.post(context, consentUrl() + globalId, entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Other success codes are only logged; the callback is not run and no retry is
                // scheduled.
                if (statusCode == 200) {
                    Log.d(TAG, "[GDPR][" + TAG + "] Response sucessfull from the server: " + statusCode);
                    callback.onUpdateComplete();
                } else {
                    Log.d(TAG, "[" + TAG + "] HTTP error sending consent data to the backend - status: " + statusCode);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d(TAG, "[GDPR][" + TAG + "] Response failed with code : " + statusCode + " Err desc: " + error.getLocalizedMessage());
                Log.e(TAG, "[" + TAG + "] Error sending consent data to the backend", error);
                // Each failure reposts the same entity and callback after the interval, with no
                // retry limit, through a Handler bound to the current thread's looper.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateConsent(globalId, entity, context, callback);
                    }

                }, (long) (1000 * CONNECTION_RETRY_INTERVAL));
            }
        });
    }
}
