/*
 * Shows the track info dialog with only the item's title and description, after dismissing the
 * loading dialog, clearing progress flags and removing the fallback timer.
 */
package com.ixratec.muhammadtahaaljunayd;

/**
 * Fallback runnable that shows the track info dialog without the
 * fetched details.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	private final Audio76342 owner;
	private final AudioItem item;

	TrackInfoFallbackRunnable(Audio76342 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio76342.LOADING_TRACK_INFO_DIALOG);
		owner.removeProgressFlags();
		owner.removeFallbackTimer();
		owner.trackInfoTitle = item.title;
		// Fetched details are unavailable here, so artist, album and year are blanked instead of
		// keeping values from an earlier dialog.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio76342.TRACK_INFO_DIALOG);
	}
}
