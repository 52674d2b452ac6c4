package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.user.ConfluenceUser;

/**
 * A user taking part in an entry (owner, watcher, ...), as added to a Jira issue.
 */
public class Participant {
    private final ConfluenceUser confluenceUser;

    public Participant(ConfluenceUser confluenceUser) {
        this.confluenceUser = confluenceUser;
    }

    public ConfluenceUser getConfluenceUser() {
        return confluenceUser;
    }
}
