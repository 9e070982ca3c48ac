/*
 * Final class with no fields or methods, so its instances hold no state.
 */
package app.landscape4;

public final class EmptyHolder {
}
