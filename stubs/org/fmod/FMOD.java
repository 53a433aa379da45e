// Stand-in for FMOD's Java side (org.fmod.FMOD, part of the native sound engine, not served): it keeps
// whether the engine's audio was started.
package org.fmod;

import android.content.Context;

public class FMOD {
    public static boolean initialized;

    public static void init(Context context) { initialized = true; }

    public static void close() { initialized = false; }
}
