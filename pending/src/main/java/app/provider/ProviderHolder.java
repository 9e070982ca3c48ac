package app.provider;

import draw.DrawingContext;

/**
 * Always returns null; callers must handle a missing provider.
 */
public final class ProviderHolder {
  public final DrawingContext getProvider() {
    return null;
  }
}
