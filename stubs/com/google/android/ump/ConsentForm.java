// Stand-in for Google UMP (com.google.android.ump, served only as an .aar): the consent form's dismissal listener.
package com.google.android.ump;

/**
 * Lacks the real form's show method.
 */
public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
