package com.ixratec.muhammadtahaaljunayd;

/**
 * Listener that handles the results of obtaining track metadata
 */
final class TrackMetadataListener implements TrackInfoTask.Callback {
	private final Audio76342 owner;
	private final AudioItem item;

	TrackMetadataListener(Audio76342 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onComplete(TrackMetadata result) {
		owner.onMetadataLoaded(item, result);
	}

	@Override
	public final void onResponse(String uri, int responseCode) {
		// BAD_RESPONSE and NO_RESPONSE record the uri in lastBadStreamUri. Other codes leave it unchanged.
		if (responseCode == ShoutcastInfoTask.BAD_RESPONSE || responseCode == ShoutcastInfoTask.NO_RESPONSE) {
			owner.lastBadStreamUri = uri;
		}
	}
}
