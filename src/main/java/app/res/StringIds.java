/*
 * Holds one compiled Android string resource id as a constant.
 */
package app.res;

public final class StringIds {
  public static final int resId = 2131034124;
}
