package com.torvalin.laguilir7offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, through the application context handed to it
 * at start-up.
 */
public final class ConnectivityChecker {
    /**
     * Volatile so a context set at start-up on one thread is seen by the threads that check later.
     */
    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    public static boolean isConnected() {
        Context context = appContext;
        // Reports no network until setContext has been called.
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
