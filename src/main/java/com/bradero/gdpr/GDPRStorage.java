/*
 * Reads and writes the three GDPR values (consent flag, option date string and sent flag) in one
 * SharedPreferences file named by GDPRConstants. The getters fall back to false or null when a key
 * is absent, so a fresh install reads as no consent, no date and not sent.
 */
package com.bradero.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bradero.gdpr.types.GDPRConstants;

class GDPRStorage {
    GDPRStorage() {
    }

    public static boolean getGdprConsent(Context context) {
        return getSharedPreferences(context).getBoolean(GDPRConstants.BRADERO_GDPR_CONSENT_KEY, false);
    }

    public static void setGdprConsent(Context context, boolean value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a get right after this sees the new value.
        getSharedPreferences(context).edit().putBoolean(GDPRConstants.BRADERO_GDPR_CONSENT_KEY, value).apply();
        Log.d("GDPRStorage", "(setGdprConsent) calling backupManager.dataChanged() - value: " + value);
    }

    public static String getGdprOptionDate(Context context) {
        return getSharedPreferences(context).getString(GDPRConstants.BRADERO_GDPR_OPTION_DATE, null);
    }

    public static void setGdprOptionDate(Context context, String value) {
        getSharedPreferences(context).edit().putString(GDPRConstants.BRADERO_GDPR_OPTION_DATE, value).apply();
        Log.d("GDPRStorage", "(setGdprOptionDate) calling backupManager.dataChanged() - value: " + value);
    }

    public static boolean getGdprOptionSent(Context context) {
        return getSharedPreferences(context).getBoolean(GDPRConstants.BRADERO_GDPR_OPTION_SENT_KEY, false);
    }

    public static void setGdprOptionSent(Context context, boolean value) {
        getSharedPreferences(context).edit().putBoolean(GDPRConstants.BRADERO_GDPR_OPTION_SENT_KEY, value).apply();
        Log.d("GDPRStorage", "(setGdprOptionSent) calling backupManager.dataChanged() - value: " + value);
    }

    public static void clearConsentInfo(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.remove(GDPRConstants.BRADERO_GDPR_CONSENT_KEY);
        editor.remove(GDPRConstants.BRADERO_GDPR_OPTION_DATE);
        editor.remove(GDPRConstants.BRADERO_GDPR_OPTION_SENT_KEY);
        // commit writes synchronously, so the removal is on disk before this returns; afterwards
        // the getters return their defaults.
        editor.commit();
        Log.d("GDPRStorage", "(clearConsentInfo) calling backupManager.dataChanged()");
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // MODE_PRIVATE makes the file accessible only to this app.
        return context.getSharedPreferences(GDPRConstants.BRADERO_GDPR_STORAGE_NAME, Context.MODE_PRIVATE);
    }
}
