/*
 * Drives GDPRActivity's consent dialogs and checks what each button stores in GDPRConsent and
 * returns as a result code. A test either lets GDPRConsent start the activity from the game and
 * rebuilds it from the captured intent, or opens it directly with a GDPRActivityEnum mode
 * attached. press() clicks a button on the newest AlertDialog and drains the main looper, so the
 * click's result and finishing state are in place before the asserts. Stored choices live in the
 * "gdpr_prefs" preferences, where the refusal test finds gh_gdpr_option_date and clearConsentInfo
 * removes it.
 */
package com.bradero.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.bradero.Game;
import com.bradero.GameActivity;

import java.lang.reflect.Constructor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConsentDialogsTest {
    private final GDPRConsent consent = GDPRConsent.getInstance();
    private GameActivity game;

    @Before
    public void setUp() {
        Game.reset();
        game = Game.start().get();
    }

    private GDPRActivity open(GDPRActivityEnum mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GDPRActivity.class);
        mode.attachTo(intent);
        // setup() takes the activity through create, start and resume, so the dialog it shows at
        // startup exists when this returns.
        return Robolectric.buildActivity(GDPRActivity.class, intent).setup().get();
    }

    private static AlertDialog press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Running the main looper lets whatever the click posted finish before result codes and
        // finishing state are checked.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void requestConsentOpensTheConsentDialogAndAgreeStoresConsent() {
        consent.requestConsent(game);
        // requestConsent must start GDPRActivity for a result from the game activity, with
        // GDPR_CONSENT in the intent.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(GDPRActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(GDPRActivityEnum.GDPR_CONSENT, GDPRActivityEnum.detachFrom(started.intent));

        GDPRActivity activity = Robolectric.buildActivity(GDPRActivity.class, started.intent).setup().get();
        AlertDialog dialog = press(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Your privacy", title(dialog));
        assertEquals(GDPRActivity.GDPR_CONSENT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // validate() reads back the stored choice: it is true after agreeing, and false after a
        // refusal, an opt-out or clearing.
        assertTrue(consent.validate());
    }

    @Test
    public void disagreeStoresTheRefusal() {
        // Consent is set first, so the false below shows the refusal overwrote it, and the stored
        // option date shows the choice was saved.
        consent.setConsentGiven(true);
        GDPRActivity activity = open(GDPRActivityEnum.GDPR_CONSENT);
        press(AlertDialog.BUTTON_NEGATIVE);

        assertEquals(GDPRActivity.GDPR_CONSENT_NOK, shadowOf(activity).getResultCode());
        assertFalse(consent.validate());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("gdpr_prefs", 0).contains("gh_gdpr_option_date"));
    }

    @Test
    public void consentWithoutDeclineButtonCannotBeCancelled() {
        open(GDPRActivityEnum.GDPR_CONSENT_NO_DECLINE_BUTTON);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // In this mode the decline button exists but is GONE, and the dialog cannot be cancelled.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void optOutAndItsCancelEndWithTheirCodesAndTexts() {
        // Cancelling the opt-out keeps consent and returns GDPR_OPT_OUT_NOK with CANCEL-OPT-OUT.
        // The second run starts still consented, confirms, and returns GDPR_OPT_OUT_OK with
        // OPT-OUT, after which consent no longer validates.
        consent.setConsentGiven(true);
        GDPRActivity cancelled = open(GDPRActivityEnum.GDPR_OPT_OUT);
        assertEquals("Opt out", title(press(AlertDialog.BUTTON_NEGATIVE)));
        assertEquals(GDPRActivity.GDPR_OPT_OUT_NOK, shadowOf(cancelled).getResultCode());
        assertEquals("CANCEL-OPT-OUT", shadowOf(cancelled).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(consent.validate());

        GDPRActivity optedOut = open(GDPRActivityEnum.GDPR_OPT_OUT);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(GDPRActivity.GDPR_OPT_OUT_OK, shadowOf(optedOut).getResultCode());
        assertEquals("OPT-OUT", shadowOf(optedOut).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(consent.validate());
    }

    @Test
    public void userDeclinedDialogAsksAgain() {
        // showUserDeclinedDialog starts the activity in GDPR_ASK_AGAIN mode. Its message begins
        // with the consent warning, and agreeing returns GDPR_ASK_AGAIN_OK.
        consent.showUserDeclinedDialog(game);
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(GDPRActivityEnum.GDPR_ASK_AGAIN, GDPRActivityEnum.detachFrom(intent));

        GDPRActivity activity = Robolectric.buildActivity(GDPRActivity.class, intent).setup().get();
        AlertDialog dialog = press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Without your consent"));
        assertEquals(GDPRActivity.GDPR_ASK_AGAIN_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void clearConsentInfoForgetsWhatWasStored() {
        consent.setConsentGiven(true);
        // Clearing removes both the consent flag and the stored option date.
        consent.clearConsentInfo();
        assertFalse(consent.validate());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("gdpr_prefs", 0).contains("gh_gdpr_option_date"));
    }

    @Test
    public void anyCallBeforeSetupThrows() throws Exception {
        // The constructor is called through reflection to get an instance that never had
        // setup(app). validate() on it must throw with the setup message.
        Constructor<GDPRConsentImpl> constructor = GDPRConsentImpl.class.getDeclaredConstructor();
        GDPRConsent fresh = constructor.newInstance();
        try {
            fresh.validate();
            fail();
        } catch (RuntimeException e) {
            assertEquals("setup(app) should be called before using any other methods in this class.", e.getMessage());
        }
    }
}
