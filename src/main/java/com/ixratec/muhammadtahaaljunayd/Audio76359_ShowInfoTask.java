/*
 * Opens the activity's track-info dialog using only the item's title and description, after
 * clearing the waiting dialog and progress flags.
 */
package com.ixratec.muhammadtahaaljunayd;

/**
 * Same steps as Audio76359_InfoCallback with no TrackInfo, except removeFallbackTimer runs before
 * the fields are set instead of after.
 */
final class Audio76359_ShowInfoTask implements Runnable {

    final AudioItem item;
    final Audio76359 activity;

    Audio76359_ShowInfoTask(Audio76359 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio76359.GET_TRACK_INFO_DIALOG);
        activity.removeProgressFlags();
        activity.removeFallbackTimer();
        activity.trackInfoTitle = item.title;
        // No lookup result exists here, so artist, album, year and shoutcast are left empty.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        // The flag is set before showDialog, matching the order in the callback path.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio76359.DIALOG_TRACK_INFO);
    }
}
