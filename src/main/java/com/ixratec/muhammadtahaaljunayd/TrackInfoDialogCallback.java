package com.ixratec.muhammadtahaaljunayd;

/**
 * Callback that handles the display of the track info dialog
 */
final class TrackInfoDialogCallback implements InfoCallback {
	private final Audio76342 owner;
	private final AudioItem item;

	TrackInfoDialogCallback(Audio76342 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(Audio76342.LOADING_TRACK_INFO_DIALOG);
		owner.removeProgressFlags();
		owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left blank.
		if (info != null) {
        	owner.trackInfoArtist = info.artist;
        	owner.trackInfoAlbum = info.album;
        	owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		// Removes the fallback timer before the track info dialog is shown, since
		// TrackInfoFallbackRunnable would show it as well.
		owner.removeFallbackTimer();
		owner.showDialog(Audio76342.TRACK_INFO_DIALOG);
	}
}
