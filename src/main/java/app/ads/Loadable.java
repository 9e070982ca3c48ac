/*
 * Single query reporting whether a load is in progress right now.
 */
package app.ads;

public interface Loadable {

    boolean isLoading();
}
