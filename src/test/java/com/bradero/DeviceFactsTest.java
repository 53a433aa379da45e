/*
 * Checks that the static GHActivity getters report the facts the Robolectric device is given,
 * after GameActivity is started through Game. These facts are memory info set on the
 * ActivityManager shadow, the secure Android id, the active network type, the package, version and
 * language, files directories and assets. Further tests check that deleteLocalStorage removes the
 * app's data directory. Starting with consent must fetch the advertiser id and create an instance
 * id that stays fixed once stored.
 */
package com.bradero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Game.reset();
    }

    @Test
    public void engineReadsTheDeviceAndAppFacts() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 MiB and 64 MiB as byte counts, which the getters must return unchanged as longs.
        memory.availMem = 512L << 20;
        memory.threshold = 64L << 20;
        memory.lowMemory = true;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        GameActivity activity = Game.start().get();

        // The model string joins three Build fields with '|', in the order device, model, product.
        assertEquals(Build.DEVICE + "|" + Build.MODEL + "|" + Build.PRODUCT, GHActivity.getDeviceModel());
        // Only the prefix is fixed, because the kernel version after it depends on the host
        // running the test.
        assertTrue(GHActivity.getOsVersion().startsWith(Build.VERSION.RELEASE + " (Kernel: "));
        assertEquals(35, GHActivity.getAPILevel());
        assertEquals(512L << 20, GHActivity.getAvailableMemory());
        assertEquals(64L << 20, GHActivity.getMemoryThreshold());
        assertTrue(GHActivity.isLowOnMemory());
        assertTrue(GHActivity.getAvailableStorageSpace() > 0);
        assertEquals("1.0", GHActivity.getGameVersion());
        assertEquals("com.bradero", GHActivity.getGamePackageName());
        assertEquals("en", GHActivity.getSystemLanguage());
        assertEquals(activity.getFilesDir().getAbsolutePath(), GHActivity.getInternalFilesDir());
        // The "external files dir" getter reports the OBB directory.
        assertEquals(activity.getObbDir().getAbsolutePath(), GHActivity.getExternalFilesDir());
        assertEquals("a1b2c3", GHActivity.getAndroidSecureId());
        // level1.txt must exist among the test assets and level2.txt must not.
        assertTrue(GHActivity.assetExists(activity, "level1.txt"));
        assertFalse(GHActivity.assetExists(activity, "level2.txt"));
    }

    @Test
    public void wifiIsToldFromTheActiveNetwork() {
        Game.start();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network's type decides the result: a connected mobile network is not
        // wifi, while the same state with TYPE_WIFI is.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(GHActivity.isOnWifiConnection());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(GHActivity.isOnWifiConnection());
    }

    @Test
    public void deleteLocalStorageRemovesTheAppsData() throws Exception {
        GameActivity activity = Game.start().get();
        File save = new File(activity.getFilesDir(), "save.dat");
        assertTrue(save.createNewFile());

        GHActivity.deleteLocalStorage();

        assertFalse(save.exists());
        // Not just the file: the whole app data directory must be gone.
        assertFalse(activity.getDataDir().exists());
    }

    @Test
    public void adsStartFetchesTheAdvertiserIdAndMakesTheInstanceIdOnce() {
        Game.consent();
        GameActivity activity = Game.start().get();

        // The advertiser id arrives asynchronously, so the test polls until it has been requested.
        Game.await(GHActivity::isAdvertiserIdRequested);
        assertEquals(AdvertisingIdClient.id, GHActivity.getAdvertiserId());
        String instanceId = GHActivity.getInstanceId();
        assertNotNull(instanceId);
        // The instance id is persisted under instance_id in the private GHActivity preferences.
        assertEquals(instanceId, activity.getSharedPreferences("GHActivity", Context.MODE_PRIVATE).getString("instance_id", null));

        // A new advertiser id must leave the existing instance id unchanged, so the id is created
        // only once.
        activity.updateUserId("another-ad-id");
        assertEquals(instanceId, GHActivity.getInstanceId());
    }
}
