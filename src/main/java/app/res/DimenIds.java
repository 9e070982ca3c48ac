/*
 * Holds two compiled Android dimension resource ids as constants.
 */
package app.res;

public final class DimenIds {
  public static final int firstResId = 2131099733;

  public static final int secondResId = 2131100408;
}
