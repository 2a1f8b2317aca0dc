/*
 * Turns a track-info lookup result into the activity's track-info dialog. It clears the waiting
 * dialog and progress flags, copies the item's title and description plus the result's artist,
 * album and year into the activity's fields, and shows DIALOG_TRACK_INFO.
 */
package com.ixratec.muhammadtahaaljunayd;

final class Audio76359_InfoCallback implements InfoCallback {

    final AudioItem item;
    final Audio76359 activity;

    Audio76359_InfoCallback(Audio76359 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio76359.GET_TRACK_INFO_DIALOG);
        activity.removeProgressFlags();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path, whatever the result holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.removeFallbackTimer();
        activity.showDialog(Audio76359.DIALOG_TRACK_INFO);
    }
}
