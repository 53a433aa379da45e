// Stand-in for Google UMP (com.google.android.ump, served only as an .aar): the consent information and its forms. A test's
// call may make the update fail with an error, or require consent; a form that shows is answered and dismissed.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    public static FormError updateError;
    public static boolean consentRequired;
    public static int formsShown;
    private static ConsentInformation information = new ConsentInformation();

    public static void reset() {
        updateError = null;
        consentRequired = false;
        formsShown = 0;
        information = new ConsentInformation();
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return information;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (information.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED && !information.formShown) {
            formsShown++;
            information.formShown = true;
        }
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (information.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            listener.onConsentFormDismissed(new FormError(1, "Privacy options form is not required."));
            return;
        }
        formsShown++;
        listener.onConsentFormDismissed(null);
    }
}
