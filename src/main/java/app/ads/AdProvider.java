/*
 * Source of ad state, availability and loadable ads by ad id, plus factories for state and loaders
 * that take a context holder.
 */
package app.ads;

import ads.AdListener;
import ads.AdLoader;
import ads.AdState;
import app.common.ContextHolder;

public interface AdProvider {

    AdState getCache();

    AdAvailability getAdInfo(String adId);

    AdLoadable findAd(String adId);

    AdListener getListener();

    AdState createStatus(ContextHolder contextHolder, int geoId);

    AdLoader createLoader(ContextHolder contextHolder, String adId);
}
