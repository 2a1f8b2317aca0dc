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
		// Removes dialog 3 as the other track info handlers do, then shows a long toast instead of
		// dialog 2.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
