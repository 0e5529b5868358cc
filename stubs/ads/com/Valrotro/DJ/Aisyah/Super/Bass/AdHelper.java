package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service behind the screens' banner area: no ad service is reached and
 * nothing is fetched. With no banner to show, the banner area is collapsed.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadBanner(Activity activity, LinearLayout adLayout) {
        adLayout.setVisibility(View.GONE);
    }

    /** Nothing to refresh: no banner was fetched. */
    static void refresh() {
    }
}
