package com.ixratec.muhammadtahaaljunayd;

/**
 * Listener that handles the results of obtaining track metadata
 */
final class TrackMetadataListener implements ProgressBarHelper.Callback {
	private final Audio76342 owner;
	private final AudioItem item;

	TrackMetadataListener(Audio76342 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onComplete(TrackMetadata result) {
		owner.onDownloadComplete(item, result);
	}

	@Override
	public final void onResponse(String path, int responseCode) {
		// Codes -3 and -1 record the path in lastBadHtml. Other codes leave it unchanged.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = path;
		}
	}
}
