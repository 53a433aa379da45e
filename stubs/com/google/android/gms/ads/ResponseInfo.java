// Stand-in for Google Mobile Ads (com.google.android.gms.ads, served only as an .aar): what the ad server answered; the stand-in has no ad server.
package com.google.android.gms.ads;

public class ResponseInfo {
    @Override
    public String toString() { return "{ Response ID: null }"; }
}
