// Stand-in for androidx.appcompat's AppCompatActivity (served only as an .aar): a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
