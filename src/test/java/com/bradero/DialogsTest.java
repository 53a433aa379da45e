/*
 * Covers GHActivity's UI calls on a started GameActivity: message boxes and their button results,
 * the device-id dialog and clipboard, and email, browser and store intents. It also covers the
 * loading spinner, haptics, toasts, opening another app and moving the task to the background.
 * latestDialog idles the main looper before reading Robolectric's most recent dialog, because
 * dialogs are shown from posted tasks. Engine callbacks are read back through Engine.named.
 */
package com.bradero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.bradero.ghsdk.Jni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private GameActivity activity;

    @Before
    public void setUp() {
        Game.reset();
        activity = Game.start().get();
    }

    private static AlertDialog latestDialog() {
        // Without idling, the dialog's posted task would not have run, and getLatestDialog could
        // return null or the dialog from the previous iteration.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String clipboard() {
        // Reads only the first item of the primary clip, as text.
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void messageBoxButtonReachesTheEngineAsZeroOneOrTwo() {
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int i = 0; i < buttons.length; i++) {
            // Each pass uses its own id, 100 to 102, so the results can be matched: the positive
            // button reports 0, negative 1 and neutral 2, each with its box's id.
            GHActivity.showMessageBoxDelegate(100 + i, "Save", "Save the game?", "Yes", "No", "Later");
            AlertDialog dialog = latestDialog();
            assertEquals("Save the game?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(buttons[i]).performClick();
        }
        // A final idle lets any result still queued on the main looper reach the record before it
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals("[nativeOnMessageBoxResult(100,0), nativeOnMessageBoxResult(101,1), nativeOnMessageBoxResult(102,2)]",
                Engine.named("nativeOnMessageBoxResult").toString());
    }

    @Test
    public void messageBoxWithoutButtonsHasOk() {
        // Empty and null labels both count as absent: the dialog falls back to a single OK button
        // and hides the negative one.
        GHActivity.showMessageBoxDelegate(5, "Note", "Saved", "", null, "");
        AlertDialog dialog = latestDialog();
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void deviceIdsAreShownAndCopiedToTheClipboard() {
        GHActivity.displayDeviceIds("Ids", "old-gid", "gid", "inst", "pid", "fb");
        AlertDialog dialog = latestDialog();
        EditText text = (EditText) shadowOf(dialog).getView();
        // The shown text lists GID, InstID, PID and Firebase, with the old GID last.
        assertEquals("GID: gid\nInstID: inst\nPID: pid\nFirebase: fb\nOLD GID: old-gid", text.getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The copied text uses longer labels and leaves out the Firebase id, so it differs from
        // what the dialog displays.
        assertEquals("GlobalId: gid\nInstallId: inst\nPlayerId: pid\nOLD Global Id: old-gid", clipboard());
    }

    @Test
    public void textGoesOnTheClipboard() {
        GHActivity.setTextOnClipboard("code 1234");
        assertEquals("code 1234", clipboard());
    }

    @Test
    public void emailAndBrowserOpenTheirApps() {
        // Returns true and starts a chooser that wraps a SENDTO intent whose data URI carries the
        // address as its scheme-specific part.
        assertTrue(GHActivity.composeEmail("help@example.com", "Help", "Body"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("help@example.com", email.getData().getSchemeSpecificPart());
        assertEquals("Help", email.getStringExtra(Intent.EXTRA_SUBJECT));

        GHActivity.showBrowser("https://example.com/news");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());
    }

    @Test
    public void ratingOpensTheMarketElseTheWebElseSaysSo() {
        // checkActivities(true) makes startActivity fail for intents that nothing resolves, so
        // each step below succeeds only once a viewer is registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.bradero");
        Uri market = Uri.parse("market://details?id=com.bradero");

        // With nothing registered, both the market and the web attempt fail and only the toast
        // appears.
        GHActivity.showRatingDialog(false);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals("Sorry, Not able to open!", ShadowToast.getTextOfLatestToast());

        canOpen(web);
        GHActivity.showRatingDialog(false);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());

        // Once the market URI also resolves, it wins over the web URI, which is still registered.
        canOpen(market);
        GHActivity.showRatingDialog(false);
        assertEquals(market, shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * Registers a resolver for a VIEW intent on exactly this URI, so the package manager reports
     * an activity that can open it.
     */
    private void canOpen(Uri uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), info);
    }

    @Test
    public void spinnerShowsAndHides() {
        GHActivity.showLoadingSpinner(false);
        assertEquals(View.INVISIBLE, activity.mLoadingSpinner.getVisibility());
        GHActivity.showLoadingSpinner(true);
        assertEquals(View.VISIBLE, activity.mLoadingSpinner.getVisibility());
    }

    @Test
    public void hapticAndMessageReachTheDevice() {
        GHActivity.playHaptic("light");
        // The "light" style must perform haptic constant 3 on the GL view.
        assertEquals(3, shadowOf(activity.getGLView()).lastHapticFeedbackPerformed());

        activity.displayMessage("Level up!");
        assertEquals("Level up!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ghosAppOpensOnlyWhenInstalled() {
        // Without a launcher activity for com.bradero.gca registered, the call reports false.
        assertFalse(GHActivity.tryOpenGHOSApp());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.bradero.gca");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.bradero.gca";
        info.activityInfo.name = "com.bradero.gca.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, info);
        assertTrue(GHActivity.tryOpenGHOSApp());
        assertEquals("com.bradero.gca", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void sendAppToBackgroundMovesTheTaskBack() {
        // Called by name through Jni with a null receiver because the method is static; the looper
        // is then idled so a posted move to the back can run.
        Jni.call(GHActivity.class, null, "sendAppToBackground");
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
