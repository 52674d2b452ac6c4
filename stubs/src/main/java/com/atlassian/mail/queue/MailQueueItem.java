// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.mail.queue;

/** A mail waiting in the host's mail queue. */
public interface MailQueueItem {
    void send() throws Exception;
}
