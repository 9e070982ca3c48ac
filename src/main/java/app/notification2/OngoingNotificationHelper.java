/*
 * Declares an empty final class that holds no fields or methods.
 */
package app.notification2;

public final class OngoingNotificationHelper {
}
