/*
 * Single query that tells whether an ad is currently available.
 */
package app.ads;

public interface AdAvailability {

    boolean isAvailable();
}
