/*
 * Sends mail asynchronously: sendEmail wraps the MailQueueItem in a Task and queues it on the task
 * manager's "mail" queue, so sending happens when that queue runs and not in the caller's thread.
 */
package com.calnetor.confluence.plugins.confiforms.service.emails;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.mail.queue.MailQueueItem;

public class MailServiceImpl implements MailService {

	private static final String MAIL = "mail";
	private final MultiQueueTaskManager taskManager;

	public MailServiceImpl(final MultiQueueTaskManager taskManager) {
		this.taskManager = taskManager;
	}

	@Override
	public void sendEmail(final MailQueueItem mailQueueItem) {
		taskManager.addTask(MAIL, new Task() {
			public void execute() throws Exception {
				// An exception thrown here surfaces inside the task manager, not to the caller of
				// sendEmail.
				mailQueueItem.send();
			}
		});
	}
}
