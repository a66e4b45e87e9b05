/*
 * Passes a LiveStreamInfoTask result for one item to the activity; metadata goes straight to
 * onTrackInfoReady.
 */
package com.elvania.jostenan;

final class Audio591682_LiveStreamInfoListener implements LiveStreamInfoTask.Listener {
    final AudioItem item;
    final Audio591682 activity;

    Audio591682_LiveStreamInfoListener(Audio591682 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamMetadata(StreamMetadata response) {
        activity.onTrackInfoReady(item, response);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes keep the failing url for the activity; other codes are dropped.
        switch (code) {
        case LiveStreamInfoTask.ERROR_NOT_STATUS_PAGE:
        case LiveStreamInfoTask.ERROR_UNAVAILABLE:
            activity.lastErrorUrl = url;
            break;

        default:
            break;
        }
        // On any error, the activity's pending task and item are cleared and the failure toast is
        // posted through runOnUiThread.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.runOnUiThread(new Audio591682_NoTrackInfoToast(activity));
    }
}
