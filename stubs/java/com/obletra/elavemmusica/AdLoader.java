package com.obletra.elavemmusica;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ad. The screens call it where
 * the ad service would fill their ad bar, which stays empty and hidden.
 */
final class AdLoader {

    private AdLoader() {}

    static void loadInto(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) adLayout.setVisibility(View.GONE);
    }

    static void onActivityRestart() {}
}
