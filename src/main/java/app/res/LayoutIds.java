/*
 * Holds two compiled Android layout resource ids as constants.
 */
package app.res;

public final class LayoutIds {
  public static final int firstResId = 2131623936;

  public static final int secondResId = 2131623949;
}
