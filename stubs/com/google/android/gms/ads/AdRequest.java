// Stand-in for Google Mobile Ads (com.google.android.gms.ads, served only as an .aar): an ad request, and the error codes of a
// network error and of no fill.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
