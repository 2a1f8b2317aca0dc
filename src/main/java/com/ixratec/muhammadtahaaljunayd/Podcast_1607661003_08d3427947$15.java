package com.ixratec.muhammadtahaaljunayd;

/**
 * Download listener bound to one podcast screen and one audio item; the completed result is
 * forwarded together with that item.
 */
final class Podcast_1607661003_08d3427947$15 implements MetadataTask.DownloadListener2
{
    final Podcast_1607661003_08d3427947 podcast;
    final AudioItem item;

    Podcast_1607661003_08d3427947$15(Podcast_1607661003_08d3427947 paramPodcast, AudioItem paramAudioItem) {
        podcast = paramPodcast;
        item = paramAudioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult paramDownloadResult) {
        Podcast_1607661003_08d3427947.access$2700(podcast, item, paramDownloadResult);
    }

    @Override
    public final void onMessage(String paramString, int paramInt) {
        // The message is kept only for codes -3 and -1.
        if ((paramInt != -3) && (paramInt != -1)) return;
        podcast.errorMessage = paramString;
    }
}
