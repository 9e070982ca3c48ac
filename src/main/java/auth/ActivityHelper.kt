package auth

/**
 * The sign-in client that an activity gets through AppServices.signInClientAccess.
 */
interface ActivityHelper
