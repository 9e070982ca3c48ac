/*
 * Runs the last step of message dispatch by having the messaging service show the carried message.
 */
package yo.host.service;

import app.common.Task2;

class ShowNotificationTask implements Task2 {

	final MessageDispatchTask dispatchTask;

	ShowNotificationTask(MessageDispatchTask dispatchTask) {
		this.dispatchTask = dispatchTask;
	}

	@Override
	public void run() {
		YoFirebaseMessagingService.dispatchNotification(dispatchTask.service, dispatchTask.message);
	}
}
