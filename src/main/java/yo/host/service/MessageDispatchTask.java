/*
 * Holds a messaging service and its received message until the main thread runs it, then reposts a
 * ShowNotificationTask on the host's launch listener.
 */
package yo.host.service;

import com.google.firebase.messaging.RemoteMessage;

import app.host.YoHost;

import app.common.Task2;

class MessageDispatchTask implements Task2 {
	final YoFirebaseMessagingService service;
	final RemoteMessage message;

	MessageDispatchTask(YoFirebaseMessagingService service, RemoteMessage message) {
		this.service = service;
		this.message = message;
	}

	@Override
	public void run() {
		YoHost.getInstance().launchListener.post(new ShowNotificationTask(this));
	}
}
