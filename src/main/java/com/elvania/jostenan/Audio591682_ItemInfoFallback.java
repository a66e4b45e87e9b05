/*
 * Shows track info built only from the item's own title and description: it dismisses dialog 3,
 * ends the lookup, blanks the looked-up fields, refreshes them and opens dialog 2.
 */
package com.elvania.jostenan;

final class Audio591682_ItemInfoFallback implements Runnable {
    final AudioItem item;
    final Audio591682 activity;

    Audio591682_ItemInfoFallback(Audio591682 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.endTrackInfoLookup();
        activity.populateTrackInfoAlbumArt();
        activity.trackInfoTitle = item.title;
        // The blanks overwrite any artist, album, year or shoutcast values left from an earlier
        // item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
