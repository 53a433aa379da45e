// Stand-in for Helpshift (com.helpshift, served only as an .aar): why a user's login failed.
package com.helpshift;

public enum HelpshiftAuthenticationFailureReason {
    REASON_AUTH_TOKEN_NOT_PROVIDED,
    REASON_INVALID_AUTH_TOKEN
}
