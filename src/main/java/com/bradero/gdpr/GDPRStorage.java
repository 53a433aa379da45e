package com.bradero.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

class GDPRStorage {
    GDPRStorage() {
    }

    public static boolean getGdprConsent(Context context) {
        return getSharedPreferences(context).getBoolean("gh_gdpr_consent", false);
    }

    public static void setGdprConsent(Context context, boolean value) {
        getSharedPreferences(context).edit().putBoolean("gh_gdpr_consent", value).apply();
        Log.d("GDPRStorage", "(setGdprConsent) calling backupManager.dataChanged() - value: " + value);
    }

    public static String getGdprOptionDate(Context context) {
        return getSharedPreferences(context).getString("gh_gdpr_option_date", null);
    }

    public static void setGdprOptionDate(Context context, String value) {
        getSharedPreferences(context).edit().putString("gh_gdpr_option_date", value).apply();
        Log.d("GDPRStorage", "(setGdprOptionDate) calling backupManager.dataChanged() - value: " + value);
    }

    public static boolean getGdprOptionSent(Context context) {
        return getSharedPreferences(context).getBoolean("gh_gdpr_consent_sent", false);
    }

    public static void setGdprOptionSent(Context context, boolean value) {
        getSharedPreferences(context).edit().putBoolean("gh_gdpr_consent_sent", value).apply();
        Log.d("GDPRStorage", "(setGdprOptionSent) calling backupManager.dataChanged() - value: " + value);
    }

    public static void clearConsentInfo(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.remove("gh_gdpr_consent");
        editor.remove("gh_gdpr_option_date");
        editor.remove("gh_gdpr_consent_sent");
        editor.commit();
        Log.d("GDPRStorage", "(clearConsentInfo) calling backupManager.dataChanged()");
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("gdpr_prefs", 0);
    }
}
