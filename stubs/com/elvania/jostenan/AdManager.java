// The ad service's stand-in, written for this project: it shows no ad.
package com.elvania.jostenan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Stands in for the ad service: the ad area stays empty and hidden. */
class AdManager {

    private AdManager() {
    }

    /** Shows no ad: empties and hides the ad layout. */
    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Resumes the ads after a pause. */
    static void resume() {
        // No ad is shown, so there is nothing to resume.
    }
}
