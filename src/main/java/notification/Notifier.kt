package notification

/**
 * Posts the app's notifications; ServiceFactory.createNotifier gives the one in use.
 */
interface Notifier
