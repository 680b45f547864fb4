package com.vallanor.bestnasheed;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad set-up, which is not part of this build: no ad network is started and the
 * content ad layout stays empty.
 */
final class AppInitializer {

    private AppInitializer() {
    }

    static void init(Application application) {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void reset() {
    }
}
