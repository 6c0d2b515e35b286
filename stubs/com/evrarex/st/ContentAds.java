package com.evrarex.st;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's content ads, which is not rebuilt here. Without an ad provider
 * (AdSupport) nothing loads and the ad area stays hidden.
 */
final class ContentAds {

    static void resume() {
    }

    static void load(Activity activity, LinearLayout layout) {
        if (layout != null && AdSupport.getProvider(activity) == null) {
            layout.setVisibility(View.GONE);
        }
    }
}
