/*
 * Lists the actions a user can take in the GDPR consent flow.
 */
package com.bradero.gdpr.types;

public enum UserAction {
    OpenTermsOfService,
    OpenPrivacyPolicy,
    Accept,
    Decline,
    OptOut
}
