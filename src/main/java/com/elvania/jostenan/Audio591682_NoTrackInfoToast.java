/*
 * Posted through runOnUiThread on a lookup error; it dismisses dialog 3 and shows a long "unable
 * to get track info" toast.
 */
package com.elvania.jostenan;

import android.widget.Toast;

final class Audio591682_NoTrackInfoToast implements Runnable {
    final Audio591682 activity;

    Audio591682_NoTrackInfoToast(Audio591682 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
