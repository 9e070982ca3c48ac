/*
 * Holds one compiled Android style resource id as a constant.
 */
package app.res;

public final class StyleIds {
  public static final int resId = 2131952907;
}
