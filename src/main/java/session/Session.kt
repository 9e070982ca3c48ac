package session

/**
 * A process-wide controller that follows the user's activity in the app (AppServices.session);
 * the activities tell it of each activity event.
 */
abstract class Session {
    abstract fun onActivity()
}
