/*
 * A Notifier that adds no members of its own.
 */
package notificationimpl

import notification.Notifier

class DefaultNotifier : Notifier
