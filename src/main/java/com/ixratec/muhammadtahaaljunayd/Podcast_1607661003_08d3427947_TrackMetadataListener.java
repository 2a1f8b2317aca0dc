/*
 * Relays a stream-status lookup's outcome to the podcast screen for the one item it was made for.
 * Completion calls showTrackInfo with that item, and a failed status request leaves its uri in
 * lastBadStreamUri.
 */
package com.ixratec.muhammadtahaaljunayd;

/**
 * Stream-status listener bound to one podcast screen and one audio item; the completed result is
 * forwarded together with that item.
 */
final class Podcast_1607661003_08d3427947_TrackMetadataListener implements TrackInfoTask.Callback
{
    final Podcast_1607661003_08d3427947 podcast;
    final AudioItem item;

    Podcast_1607661003_08d3427947_TrackMetadataListener(Podcast_1607661003_08d3427947 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onComplete(TrackMetadata metadata) {
        // metadata may be TrackMetadata.empty() when the lookup failed; it is forwarded all the
        // same.
        podcast.showTrackInfo(item, metadata);
    }

    @Override
    public final void onResponse(String uri, int code) {
        // The stream URL is kept only when the status request got a bad response or none.
        if ((code != ShoutcastInfoTask.BAD_RESPONSE) && (code != ShoutcastInfoTask.NO_RESPONSE)) return;
        podcast.lastBadStreamUri = uri;
    }
}
