package app.download;

import android.content.Context;

import com.microsoft.appcenter.distribute.ReleaseDetails;

import app.download.impl.DefaultDownloadTask;

public class DownloadFactory {
    /**
     * Creates a new instance of {@link DownloadHandle}.
     *
     * @param context context
     * @param details current release details
     * @param lister for status or results
     * @return download instance
     */
    public static DownloadHandle create(Context context, ReleaseDetails details, DownloadHandle.DownloadListener lister) {
        // Always a DefaultDownloadTask; the listener is passed through unchanged for status
        // callbacks.
        return new DefaultDownloadTask(context, details, lister);

    }
}
