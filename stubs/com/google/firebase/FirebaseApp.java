// Stand-in for Firebase (com.google.firebase, served only as .aar files): the app's Firebase start.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    public static boolean initialized;

    public static FirebaseApp initializeApp(Context context) {
        initialized = true;
        return new FirebaseApp();
    }
}
