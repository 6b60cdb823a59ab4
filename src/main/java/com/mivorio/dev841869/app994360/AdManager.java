/*
 * Gives screens one place to handle the ad slot. loadAd hides the layout it is given and ignores
 * null, and resumeAds does nothing.
 */
package com.mivorio.dev841869.app994360;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The screens' access to ads. This is a stand-in for an ad service: it loads no ad, and the ad
 * slot stays empty and hidden.
 */
public class AdManager {

    /**
     * Would load an ad into adLayout; the stand-in leaves the slot empty and GONE.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        // A null slot is skipped. GONE also takes the slot out of the layout, so it leaves no
        // empty space.
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    /**
     * Would resume ad loading after the app returns; the stand-in has nothing to resume.
     */
    public static void resumeAds() {
    }
}
