package com.bradero.ghsdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

public class BradeRoSdk
{
  /**
   * Initializes the Bradero SDK.
   * 
   * @param activity     Main activity for the application. Used the access some Android APIs that are required.
   * @param base64EncodedPublicKey  Base64 encoded public key used to validate in-app purchases. Can be
   *                     <b>null</b> if in-app purchases will not be used.
   */
  public static void sdkInitialize(Activity activity, String base64EncodedPublicKey)
  {
    // Native library setup runs first. The main activity is stored next, before reachability and
    // purchase setup.
    BradeRoSdkLib.initialize();
    Util.setMainActivity(activity);
    Reachability.instance().initialize();

    // Purchase setup is skipped for a null or empty key, as the javadoc allows.
    if(base64EncodedPublicKey != null && !base64EncodedPublicKey.isEmpty())
    {
      InAppPurchase.instance().initialize(activity, base64EncodedPublicKey);
    }
  }

  public static void sdkInitialize(Activity activity, String base64EncodedPublicKey, Types.GlobalIdListener gidListener) {
    // The listener is installed before initialization begins.
    GlobalIdNotifier.instance().setGlobalIdListener(gidListener);
    sdkInitialize(activity, base64EncodedPublicKey);
  }

  /**
   * Deprecated. Only logs a deprecation message and does not handle the result.
   * 
   * @param requestCode The request code that was used to call the activity that returned the result.
   * @param resultCode The code to indicate what happened with the activity call.
   * @param data The data returned from the activity call.
   * @return Always <b>false</b>.
   */
  public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
  {
    Log.d("GHSDK", "Deprecated: onActivityResult");
    return false;
  }

  public static void onActivityDestroy()
  {
    // Deprecated: only logs and does nothing else.
    Log.i("GHSDK", "Deprecated: onActivityDestroy");
  }
  
  /**
   * Enables the debug mode for the SDK.
   *
   * @param glSurfaceView The OpenGL surface view that is running the game to attach input listener to.
   */
  public static void enableDebugMode(View glSurfaceView)
  {
    DevMode.enable(glSurfaceView);
  }
}
