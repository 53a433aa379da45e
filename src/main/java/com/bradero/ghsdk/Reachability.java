/*
 * Polls the active network once a second and reports the status to native code only when it
 * differs from the last status sent. initialize starts the polling once per instance, after making
 * sure the native library is loaded, and instance() supplies a shared object.
 */
package com.bradero.ghsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Timer;
import java.util.TimerTask;

class Reachability {

    //======================================================================================
    // Public Methods
    //======================================================================================
    public boolean initialize()
    {
        if(_inited)
            return _inited;

        _inited = true;

        BradeRoSdkLib.initialize();

        // Checks once right away; the timer's zero delay then repeats the check immediately on the
        // timer's own thread, and only changes reach native code.
        _updateReachabilityStatus();

        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                _updateReachabilityStatus();
            }
        }, 0, 1000);

        return _inited;
    }

    /**
     * Needs the main activity to reach the system service. No active network, or one neither
     * connected nor connecting, counts as unreachable; Wi-Fi counts as WiFi, and every other type,
     * mobile or otherwise, as WWAN.
     */
    public Types.NetworkStatus currentReachabilityStatus()
    {
        Context context = Util.getMainActivity();
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if( info == null || !info.isConnectedOrConnecting() )
        {
            return Types.NetworkStatus.kNotReachable;
        }
        else if( info.getType() == ConnectivityManager.TYPE_WIFI )
        {
            return Types.NetworkStatus.kReachableViaWiFi;
        }
        else
        {
            return Types.NetworkStatus.kReachableViaWWAN;
        }
    }

    public static Reachability instance()
    {
        if( _instance == null )
        {
            _instance = new Reachability();
        }
        return _instance;
    }
    //======================================================================================
    // Private Methods
    //======================================================================================
    protected void _updateReachabilityStatus()
    {
        Types.NetworkStatus status = currentReachabilityStatus();

        // The last status starts as unreachable, so a device offline at startup sends nothing
        // until it first connects.
        if( status != _lastNetworkStatus )
        {
            _lastNetworkStatus = status;
            BradeRoSdkLib.ReachabilityUpdateStatus(status.toInt());
        }
    }

    //======================================================================================
    // Private Members
    //======================================================================================
    private static Reachability _instance = null;
    private boolean _inited = false;
    protected Types.NetworkStatus _lastNetworkStatus = Types.NetworkStatus.kNotReachable;

    private interface ReachabilityObtainer
    {
        Types.NetworkStatus get( final Context context );
    }
}
