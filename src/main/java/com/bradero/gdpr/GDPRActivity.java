/*
 * Shows one of several GDPR dialogs, picked by a mode read from the launching Intent, and reports
 * the player's answer to the caller as an activity result before finishing. The consent dialogs
 * and the opt-out confirm button write the choice through the GDPRConsent singleton, which must
 * already be set up. The ask-again dialog and the opt-out cancel button only return a result code.
 * Message text is linkified so URLs and similar spans in the string resources can be tapped.
 */
package com.bradero.gdpr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class GDPRActivity extends AppCompatActivity {
    /**
     * Request code that GDPRConsentImpl passes to startActivityForResult, so callers can match
     * this activity's answer in onActivityResult.
     */
    public static final int GDPR_ACTIVITY_CODE = 1;
    /**
     * Result codes passed to setResult, one per button outcome: consent agree 0, consent decline
     * 1, opt-out confirm 2, opt-out cancel 3, ask-again agree 4.
     */
    public static int GDPR_ASK_AGAIN_OK = 4;
    public static int GDPR_CONSENT_NOK = 1;
    public static int GDPR_CONSENT_OK = 0;
    public static int GDPR_OPT_OUT_NOK = 3;
    public static int GDPR_OPT_OUT_OK = 2;
    private static final String TAG = "GDPRActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);
        // The mode comes from the extra that GDPRActivityEnum.attachTo put on the Intent; a mode
        // with no case here shows no dialog and sets no result.
        switch (GDPRActivityEnum.detachFrom(getIntent())) {
            case GDPR_CONSENT:
                createGDPRConsent(true);
                break;
            // Same consent dialog but with no Decline button, so agreeing is the only answer.
            case GDPR_CONSENT_NO_DECLINE_BUTTON:
                createGDPRConsent(false);
                break;
            case GDPR_OPT_OUT:
                createGDPROptOut();
                break;
            case GDPR_ASK_AGAIN:
                createGDPRAskAgain();
                break;
            default:
                break;
        }
    }

    private void createGDPRConsent(boolean declineButton) {
        SpannableString consentMessage = new SpannableString(getText(R.string.gdpr_consent_message));
        // Linkify.ALL turns web URLs, email addresses, phone numbers and map addresses into link
        // spans; LinkMovementMethod is set on the message view only after show(), because the
        // dialog's views exist only then.
        Linkify.addLinks(consentMessage, Linkify.ALL);
        // Agree stores consent as true with a fresh timestamp and returns GDPR_CONSENT_OK.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.GDPR_Alert_Opt_IN)).setTitle(R.string.gdpr_consent_title).setMessage(consentMessage).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GDPRConsent.getInstance().setConsentGiven(true);
                Log.d(GDPRActivity.TAG, "[GDPR][GDPRActivity] Player pressed Agree");
                Intent returnIntent = new Intent();
                GDPRActivity.this.setResult(GDPRActivity.GDPR_CONSENT_OK, returnIntent);
                GDPRActivity.this.finish();
            }
        });
        if (declineButton) {
            builder.setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GDPRConsent.getInstance().setConsentGiven(false);
                    Log.d(GDPRActivity.TAG, "[GDPR][GDPRActivity] Player pressed Disagree");
                    Intent returnIntent = new Intent();
                    GDPRActivity.this.setResult(GDPRActivity.GDPR_CONSENT_NOK, returnIntent);
                    GDPRActivity.this.finish();
                }
            });
        } else {
            // Without a decline button the dialog must not close on back or outside touch, or the
            // player could leave with no answer and no result set.
            builder.setCancelable(false);
        }
        ((TextView) builder.show().findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void createGDPROptOut() {
        SpannableString optOutMessage = new SpannableString(getText(R.string.gdpr_optout_message));
        Linkify.addLinks(optOutMessage, Linkify.ALL);
        // Confirming opt-out withdraws consent by storing false and returns GDPR_OPT_OUT_OK with
        // EXTRA_TEXT set to OPT-OUT.
        AlertDialog optOutDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.GDPR_Alert_Opt_IN)).setTitle(R.string.gdpr_optout_title).setMessage(optOutMessage).setIcon(android.R.drawable.ic_delete).setPositiveButton(R.string.agree_opt_out, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GDPRConsent.getInstance().setConsentGiven(false);
                Log.d(GDPRActivity.TAG, "[GDPR][GDPRActivity] Player wants to Opt-Out!");
                Intent returnIntent = new Intent();
                returnIntent.putExtra(Intent.EXTRA_TEXT, "OPT-OUT");
                GDPRActivity.this.setResult(GDPRActivity.GDPR_OPT_OUT_OK, returnIntent);
                GDPRActivity.this.finish();
            }
        }).setNegativeButton(R.string.disagree_cancel, new DialogInterface.OnClickListener() {
            // Cancel leaves the stored consent as it was and only reports GDPR_OPT_OUT_NOK with
            // CANCEL-OPT-OUT.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(GDPRActivity.TAG, "[GDPR][GDPRActivity] Player pressed Disagree when opt-out");
                Intent returnIntent = new Intent();
                returnIntent.putExtra(Intent.EXTRA_TEXT, "CANCEL-OPT-OUT");
                GDPRActivity.this.setResult(GDPRActivity.GDPR_OPT_OUT_NOK, returnIntent);
                GDPRActivity.this.finish();
            }
        }).setCancelable(true).show();
        // getButton returns the button only once the dialog has been shown, which is why this runs
        // after show().
        optOutDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
        ((TextView) optOutDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void createGDPRAskAgain() {
        // Shown after a decline. Agreeing here records nothing itself and only returns
        // GDPR_ASK_AGAIN_OK, and since the dialog cannot be cancelled, that button is its only
        // exit.
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.GDPR_Alert_Opt_IN)).setTitle(R.string.gdpr_consent_title).setMessage(R.string.disagree_optIn).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent returnIntent = new Intent();
                GDPRActivity.this.setResult(GDPRActivity.GDPR_ASK_AGAIN_OK, returnIntent);
                GDPRActivity.this.finish();
            }
        }).setCancelable(false).show();
    }
}
