/*
 * Checks what sdkInitialize sets up: the main activity, reachability reports that follow the
 * active network, purchases only when a public key is given, and the global id listener. It also
 * checks that debug mode keeps the view it is given. Each test resets Game and starts a fresh
 * GameActivity, and network() swaps the active NetworkInfo that ConnectivityManager reports.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.bradero.Engine;
import com.bradero.Game;
import com.bradero.GameActivity;
import com.bradero.Store;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    private GameActivity activity;

    @Before
    public void setUp() {
        Game.reset();
        activity = Game.start().get();
    }

    private void network(Integer type) {
        // A null type means no active network; any other type gives a connected network of that
        // type.
        NetworkInfo info = type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void initializeKeepsTheActivityStartsReachabilityAndPurchases() {
        List<String> ids = new ArrayList<>();
        BradeRoSdk.sdkInitialize(activity, Store.publicKey(), ids::add);

        assertSame(activity, Util.getMainActivity());
        // Right after initialize the reported status is 2, before the test has set any network.
        assertTrue(Engine.named("ReachabilityUpdateStatus").contains("ReachabilityUpdateStatus(2)"));
        assertNotNull(InAppPurchase._instance._billingHelper);

        network(ConnectivityManager.TYPE_WIFI);
        // Game.await waits for the reachability update: Wi-Fi is reported as 1, and no network as
        // 0.
        Game.await(() -> Engine.named("ReachabilityUpdateStatus").contains("ReachabilityUpdateStatus(1)"));
        network(null);
        Game.await(() -> Engine.named("ReachabilityUpdateStatus").contains("ReachabilityUpdateStatus(0)"));
    }

    @Test
    public void withoutKeyPurchasesDoNotStart() {
        BradeRoSdk.sdkInitialize(activity, "");
        // An empty key leaves the purchase singleton null.
        assertNull(InAppPurchase._instance);
    }

    @Test
    public void globalIdRefreshFromTheEngineReachesTheListener() {
        List<String> ids = new ArrayList<>();
        BradeRoSdk.sdkInitialize(activity, "", ids::add);
        // An id refreshed from the engine reaches the listener given to sdkInitialize exactly
        // once.
        Jni.call(GlobalIdNotifier.class, null, "_refreshFromJni", "global-1");
        assertEquals("[global-1]", ids.toString());
    }

    @Test
    public void debugModeTakesTheView() throws Exception {
        View view = new View(activity);
        BradeRoSdk.enableDebugMode(view);
        assertSame(view, Game.getStatic(DevMode.class.getName(), "_mainView"));
        // Debug mode keeps the view in DevMode's static _mainView and makes a single DevModeEnable
        // call to the engine.
        assertEquals(1, Engine.named("DevModeEnable").size());
    }
}
