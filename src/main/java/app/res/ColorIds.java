/*
 * Holds one compiled Android color resource id as a constant.
 */
package app.res;

public final class ColorIds {
  public static final int resId = 2130969662;
}
