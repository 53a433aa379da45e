package com.bradero;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the game as Android and the device do, with the stand-ins as on a new device. */
public class Game {
    public static void reset() {
        Engine.reset();
        BillingClient.reset();
        UserMessagingPlatform.reset();
        FirebaseRemoteConfig.reset();
        MobileAds.loads.clear();
        MobileAds.failNextLoad = -1;
        MobileAds.failNextShow = false;
    }

    /** The device's storage is mounted, it reports OpenGL ES 2, and GameActivity starts from its launcher intent through onResume. */
    public static ActivityController<GameActivity> start() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(GameActivity.class, launcher).setup();
    }
}
