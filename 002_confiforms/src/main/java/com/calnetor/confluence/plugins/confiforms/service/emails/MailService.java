package com.calnetor.confluence.plugins.confiforms.service.emails;

import com.atlassian.mail.queue.MailQueueItem;

/** Sends the mails of the forms (IFTTT "Send Email" rules). */
public interface MailService {
	void sendEmail(MailQueueItem mailQueueItem);
}
