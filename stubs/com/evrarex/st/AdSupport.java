package com.evrarex.st;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not rebuilt here: there is no ad provider, so no ads
 * show.
 */
final class AdSupport {

    static String getProvider(Activity activity) {
        return null;
    }
}
