// Stand-in for Google Mobile Ads (com.google.android.gms.ads, served only as an .aar): a failed load, with the response it came with.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    public ResponseInfo getResponseInfo() { return new ResponseInfo(); }
}
