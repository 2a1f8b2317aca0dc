package com.ixratec.muhammadtahaaljunayd;

/**
 * Download listener bound to one podcast screen and one audio item; the completed result is
 * forwarded together with that item.
 */
final class Podcast_1607661003_08d3427947$15 implements ProgressBarHelper.Callback
{
    final Podcast_1607661003_08d3427947 podcast;
    final AudioItem item;

    Podcast_1607661003_08d3427947$15(Podcast_1607661003_08d3427947 paramPodcast, AudioItem paramAudioItem) {
        podcast = paramPodcast;
        item = paramAudioItem;
    }

    @Override
    public final void onComplete(TrackMetadata paramDownloadResult) {
        podcast.showTrackInfo(item, paramDownloadResult);
    }

    @Override
    public final void onResponse(String paramString, int paramInt) {
        // The stream URL is kept only for ShoutcastInfoTask.BAD_RESPONSE (-3) and NO_RESPONSE (-1).
        if ((paramInt != -3) && (paramInt != -1)) return;
        podcast.lastBadHtml = paramString;
    }
}
