package com.ixratec.muhammadtahaaljunayd;

import android.widget.Toast;

/**
 * Runnable that removes the track info progress dialog and shows
 * an error toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio76342 owner;

	TrackInfoErrorRunnable(Audio76342 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removes the loading dialog as the other track info handlers do, then shows a long toast
		// instead of the track info dialog.
		owner.removeDialog(Audio76342.LOADING_TRACK_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
