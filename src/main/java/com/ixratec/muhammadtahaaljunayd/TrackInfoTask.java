package com.ixratec.muhammadtahaaljunayd;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups a screen runs while its progress dialog shows: each reads in the
 * background and reports on the main thread. A screen keeps the running lookup in one field of
 * this type so that cancelling the dialog can cancel(true) it; a cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives a live stream's status from ShoutcastInfoTask. */
    public interface Callback {

        /** metadata is TrackMetadata.empty() when the status could not be had. */
        void onComplete(TrackMetadata metadata);

        /**
         * Tells how the status request for uri went, before onComplete: the HTTP code when a
         * status line was read, ShoutcastInfoTask.NO_RESPONSE when none came back, or
         * ShoutcastInfoTask.BAD_RESPONSE when the page held no status line.
         */
        void onResponse(String uri, int code);
    }
}
