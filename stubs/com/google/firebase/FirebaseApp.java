/*
 * Stand-in for Firebase's FirebaseApp, which no reachable registry serves: it only keeps the
 * application's Context for the Remote Config stand-in.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sInstance;
    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        sInstance = new FirebaseApp(context.getApplicationContext());
        return sInstance;
    }

    public static FirebaseApp getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("FirebaseApp.initializeApp was not called");
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
