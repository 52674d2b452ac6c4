// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;

import host.MailServer;

/** One mail on the queue; sending hands it to the host's mail server. */
public class SingleMailQueueItem implements MailQueueItem {
    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public Email getEmail() {
        return email;
    }

    @Override
    public void send() {
        MailServer.send(email);
    }
}
