/*
 * The kinds of GDPR screen, each carried in an Intent extra keyed by this enum's class name.
 */
package com.bradero.gdpr;

import android.content.Intent;

public enum GDPRActivityEnum {
    GDPR_CONSENT,
    GDPR_CONSENT_NO_DECLINE_BUTTON,
    GDPR_OPT_OUT,
    GDPR_ASK_AGAIN;

    private static final String EXTRA = GDPRActivityEnum.class.getName();

    public void attachTo(Intent intent) {
        intent.putExtra(EXTRA, name());
    }

    public static GDPRActivityEnum detachFrom(Intent intent) {
        // Enum.valueOf throws on a missing extra (null) or an unknown name.
        return valueOf(intent.getStringExtra(EXTRA));
    }
}
