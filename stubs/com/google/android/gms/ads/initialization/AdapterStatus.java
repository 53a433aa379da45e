// Stand-in for Google Mobile Ads (com.google.android.gms.ads, served only as an .aar): the state of one ad adapter.
package com.google.android.gms.ads.initialization;

public class AdapterStatus {
    public enum State { NOT_READY, READY }

    public String getDescription() { return "Ready"; }
    public int getLatency() { return 0; }
    /**
     * This stub always reports READY with latency 0, unlike Google Mobile Ads.
     */
    public State getInitializationState() { return State.READY; }
}
