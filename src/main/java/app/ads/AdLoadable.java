package app.ads;

import ads.AdListener;

/**
 * An ad that reports readiness and loading; events go to an AdListener.
 */
public interface AdLoadable {

    boolean isReady();

    void setListener(AdListener callbacks);

    boolean isLoading();
}
