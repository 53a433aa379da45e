// Stand-in for Google Mobile Ads (com.google.android.gms.ads, served only as an .aar): the listener of the SDK's start.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
