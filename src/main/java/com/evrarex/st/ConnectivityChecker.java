/*
 * Keeps the platform ConnectivityManager in a static field so the checks need no context; init
 * must run before isConnected or canDownload, which otherwise find the field null.
 */
package com.evrarex.st;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the platform's connectivity state. AudioCacheService.onCreate calls init.
 */
final class ConnectivityChecker {

    private static ConnectivityManager connectivityManager;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        // Taken from the application context, so the static field holds nothing tied to a
        // shorter-lived context.
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }

    //downloads need a connected network, nothing more
    static boolean canDownload() {
        return isConnected();
    }
}
