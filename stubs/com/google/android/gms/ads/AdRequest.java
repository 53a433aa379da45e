// Stand-in for Google Mobile Ads (com.google.android.gms.ads, served only as an .aar): an ad request, and the error code of no fill.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
