package app.download;

import android.net.Uri;

import com.microsoft.appcenter.distribute.ReleaseDetails;

/**
 * Download of a release.
 */
public interface DownloadHandle {
    /**
     * @return the release being downloaded
     */
    ReleaseDetails getReleaseDetails();

    /**
     * Check is download task is currently in progress
     *
     * @return true, if task is in progress, false otherwise
     */
    boolean isInProgress();

    /**
     * Resume download if there is a possibility
     */
    void resume();

    /**
     * Cancel current download task if any
     */
    void cancel();

    /**
     * Receives the state of the download.
     */
    interface DownloadListener {

        /**
         * Download started.
         * @param size size of the file
         */
        void onStart(long size);

        /**
         * Download completed
         *
         * @param downloadedFile downloaded file
         */
        boolean onComplete(Uri downloadedFile);

        /**
         * Download of file is in progress
         *
         * @param current download currently done
         * @param expected expected total amount
         */
        boolean onProgress(long current, long expected);

        /**
         * Some error occurred during download process
         * @param errorMessage error message
         */
        void onError(String errorMessage);
    }
}
