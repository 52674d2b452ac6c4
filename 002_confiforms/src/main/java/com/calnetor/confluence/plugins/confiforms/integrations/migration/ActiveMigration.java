package com.calnetor.confluence.plugins.confiforms.integrations.migration;

import java.util.Date;

/**
 * A migration transfer this server has started: its transfer id and when it started. Two markers
 * of the same transfer are equal, so a restarted transfer is listed once.
 */
public class ActiveMigration {
    private final String transferId;
    private final Date started;

    private ActiveMigration(String transferId, Date started) {
        this.transferId = transferId;
        this.started = started;
    }

    public static ActiveMigration createMigration(String transferId) {
        return new ActiveMigration(transferId, new Date());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ActiveMigration && String.valueOf(transferId).equals(String.valueOf(((ActiveMigration) o).transferId));
    }

    @Override
    public int hashCode() {
        return String.valueOf(transferId).hashCode();
    }

    @Override
    public String toString() {
        return transferId + " (" + started + ")";
    }
}
