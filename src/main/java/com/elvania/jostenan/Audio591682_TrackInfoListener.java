/*
 * Applies a TrackInfoTask result for one item to the activity: it dismisses dialog 3, ends the
 * lookup, fills and refreshes the track info fields, loads album art and shows dialog 2.
 */
package com.elvania.jostenan;

final class Audio591682_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio591682 activity;
    final AudioItem item;

    Audio591682_TrackInfoListener(Audio591682 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        activity.removeDialog(3);
        activity.endTrackInfoLookup();
        activity.trackInfoTitle = item.title;
        // A null title counts as no match, so the supplied artist, album and year are ignored and
        // blanked; the displayed title always comes from the item.
        if (title != null) {
            activity.trackInfoArtist = artist;
            activity.trackInfoAlbum = album;
            activity.trackInfoYear = year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.populateTrackInfoAlbumArt();
        activity.showDialog(2);
    }
}
