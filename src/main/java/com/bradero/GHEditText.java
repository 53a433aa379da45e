/*
 * An EditText that only passes its context to the platform constructor.
 */
package com.bradero;

import android.content.Context;
import android.widget.EditText;

public class GHEditText extends EditText {
    public GHEditText(Context context) {
        super(context);
    }
}
