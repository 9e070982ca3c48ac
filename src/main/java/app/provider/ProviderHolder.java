package app.provider;

import ads.AdMobAdvertising;
import ads.Advertising;
import app.screen.DrawingContext;

/**
 * Always returns null; callers must handle a missing provider.
 */
public final class ProviderHolder {
  public final DrawingContext getProvider() {
    return null;
  }

  // The ad networks' advertising (a stand-in here: stubs/ads).
  public final Advertising getAdvertising() {
    return new AdMobAdvertising();
  }
}
