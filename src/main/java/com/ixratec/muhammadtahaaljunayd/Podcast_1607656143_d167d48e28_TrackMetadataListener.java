/*
 * Receives the outcome of a stream-status lookup for one item and hands it to the podcast screen.
 * The result goes to showTrackInfo with the stored item, and a failed status request leaves the
 * stream's uri in lastBadStreamUri.
 */
package com.ixratec.muhammadtahaaljunayd;

/**
 * Listener tied to one item, so resolved metadata is always shown for the item that was requested.
 */
final class Podcast_1607656143_d167d48e28_TrackMetadataListener implements TrackInfoTask.Callback {
    final Podcast_1607656143_d167d48e28 podcast;
    final AudioItem item;

    Podcast_1607656143_d167d48e28_TrackMetadataListener(Podcast_1607656143_d167d48e28 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onComplete(TrackMetadata result) {
        // On failure ShoutcastInfoTask passes TrackMetadata.empty(), so result still reaches
        // showTrackInfo.
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onResponse(String uri, int code) {
        // Only BAD_RESPONSE and NO_RESPONSE record the stream uri; other codes leave
        // lastBadStreamUri unchanged.
        if (code == ShoutcastInfoTask.BAD_RESPONSE || code == ShoutcastInfoTask.NO_RESPONSE) {
            podcast.lastBadStreamUri = uri;
        }
    }
}
