/*
 * An Activity subclass that adds nothing to Activity.
 */
package com.bradero;

import android.app.Activity;

public class BaseGameActivity extends Activity {
}
