/*
 * Abstract base for a release download that holds the context, listener and release details, plus
 * a cancel flag. cancel only sets the flag, and subclasses read it through isCancelled.
 */
package app.download;

import android.content.Context;

import com.microsoft.appcenter.distribute.ReleaseDetails;

/**
 * Base class for downloads of a release that can be cancelled.
 */
public abstract class DownloadTask implements DownloadHandle {

    protected final Context context;
    protected final DownloadListener listener;
    protected final ReleaseDetails releaseDetails;
    /**
     * Starts false, is set only by cancel, and is never reset in this class.
     */
    private boolean cancelled;

    protected DownloadTask(Context context, ReleaseDetails releaseDetails, DownloadListener listener) {
        this.context = context;
        this.releaseDetails = releaseDetails;
        this.listener = listener;
    }

    @Override
    public ReleaseDetails getReleaseDetails() {
        return releaseDetails;
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        // Only records the request and does not stop any work by itself.
        cancelled = true;
    }
}
