package com.calnetor.confluence.plugins.confiforms.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The changes one user made to the entries of a form at one time (kept when the form audits).
 */
public class ChangeSet {
    private final String id;
    private final String who;
    private final long when;
    private final List<ChangeLog> logs;

    public ChangeSet(String id, String who, long when, List<ChangeLog> logs) {
        this.id = id;
        this.who = who;
        this.when = when;
        this.logs = logs == null ? new ArrayList<ChangeLog>() : logs;
    }

    public String getId() {
        return id;
    }

    public String getWho() {
        return who;
    }

    public long getWhen() {
        return when;
    }

    public List<ChangeLog> getLogs() {
        return logs;
    }
}
