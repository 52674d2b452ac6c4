/*
 * Holds one form's loaded entries with its content id, last-modified value and a stop watch; its
 * copies can share the timer or take a new one. The constructor replaces null entries and a null
 * stop watch, so getEntries and getStopWatch do not return null.
 */
package com.calnetor.confluence.plugins.confiforms.service.storage;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StopWatch;

/**
 * The entries of one form as loaded from its storage page, with the time the load took.
 */
public class FormStorage {
    private final String formName;
    private final long contentId;
    private final List<RegEntry> entries;
    private final long lastModified;
    private final StopWatch stopWatch;

    public FormStorage(String formName, long contentId, List<RegEntry> entries, long lastModified, StopWatch stopWatch) {
        this.formName = formName;
        this.contentId = contentId;
        this.entries = entries == null ? new ArrayList<RegEntry>() : entries;
        this.lastModified = lastModified;
        this.stopWatch = stopWatch == null ? new StopWatch() : stopWatch;
    }

    public static FormStorage createEmpty(String formName) {
        return new FormStorage(formName, 0L, new ArrayList<RegEntry>(), 0L, new StopWatch());
    }

    public String getFormName() {
        return formName;
    }

    public long getContentId() {
        return contentId;
    }

    public List<RegEntry> getEntries() {
        return entries;
    }

    public long getLastModified() {
        return lastModified;
    }

    public StopWatch getStopWatch() {
        return stopWatch;
    }

    /**
     * True when the entry list has no items, whatever the content id.
     */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** A copy with its own list of the same entries and the same stop watch. */
    public FormStorage createCopy() {
        return createCopyWithStopWatch(stopWatch);
    }

    /**
     * Same entries in a new list with a fresh, unstarted stop watch, so timing for the copy starts
     * over.
     */
    public FormStorage createCopyWithResetStopWatch() {
        return createCopyWithStopWatch(new StopWatch());
    }

    /**
     * The list is new but holds the same RegEntry objects. Adding or removing entries leaves the
     * source alone, while changes to an entry show in both.
     */
    public FormStorage createCopyWithStopWatch(StopWatch stopWatch) {
        return new FormStorage(formName, contentId, new ArrayList<RegEntry>(entries), lastModified, stopWatch);
    }
}
