// Stand-in for Google Mobile Ads (com.google.android.gms.ads, served only as an .aar): a failed load, with the response it came
// with (none after a network error).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    public ResponseInfo getResponseInfo() { return getCode() == AdRequest.ERROR_CODE_NETWORK_ERROR ? null : new ResponseInfo(); }
}
