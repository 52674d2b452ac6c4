/*
 * Pages through a list of entries in windows of a fixed step, where the start of the current
 * window is named by an entry id. create records the next and previous window start ids, the list
 * size and the current index, and these drive the visibility flags and a "from-to/total" label.
 * apply trims a list in place to the current window. An id that is blank or not found always maps
 * to index 0. Looking up a neighbour id beyond either end of the list gives null, which marks the
 * pager as having no next or previous page.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ConfiFormsPager {
    /**
     * An empty pager with no links and a total of 0. It is shared by create for null or empty
     * lists, and its label is "".
     */
    public static final ConfiFormsPager NO_PAGER = new ConfiFormsPager(null, null, 0, 0, 0);
    private final int current;
    private final int step;
    String previous = null;
    String next = null;
    int total = 0;

    private ConfiFormsPager(String next, String previous, int total, int current, int step) {
        this.next = next;
        this.previous = previous;
        this.total = total;
        this.current = current;
        this.step = step;
    }

    public boolean isVisible() {
        return isHasPrevious() || isHasNext();
    }

    public boolean isHasNext() {
        return StringUtils.isNotBlank(next);
    }

    public boolean isHasPrevious() {
        return StringUtils.isNotBlank(previous);
    }

    public boolean isHasNoNext() {
        return StringUtils.isBlank(next);
    }

    public boolean isHasNoPrevious() {
        return StringUtils.isBlank(previous);
    }

    public String getNext() {
        return next;
    }

    public String getPrevious() {
        return previous;
    }

    /**
     * Removes entries through the iterator, so the caller's list is changed in place. For example,
     * with 10 entries, step 3 and the id at index 3, only indexes 3 to 5 remain. Null or empty
     * lists are left untouched.
     */
    public static void apply(List<RegEntry> entries, String regEntryId, int step) {
        if (entries != null && !entries.isEmpty()) {
            int idx = findEntryIndex(entries, regEntryId);
            int current = 0;

            // keeps only the entries at positions idx .. idx + step - 1
            for(Iterator<RegEntry> iterator = entries.iterator(); iterator.hasNext(); ++current) {
                iterator.next();
                if (current >= idx + step || current < idx) {
                    iterator.remove();
                }
            }
        }

    }

    /**
     * With 10 entries, step 3 and the id at index 3, next is the id at index 6 and previous the id
     * at index 0. At index 0, previous is null, so isHasPrevious is false.
     */
    public static ConfiFormsPager create(List<RegEntry> entries, String regEntryId, int step) {
        if (entries != null && !entries.isEmpty()) {
            int idx = findEntryIndex(entries, regEntryId);
            String nextId = findEntryTo(entries, regEntryId, step);
            String prevId = findEntryTo(entries, regEntryId, -1 * step);
            return new ConfiFormsPager(nextId, prevId, entries.size(), idx, step);
        } else {
            return NO_PAGER;
        }
    }

    public String getCurrentLabel() {
        if (total == 0) {
            return "";
        } else {
            // With current 3, step 3 and total 10, the label is "4-6/10". With current 9 the end
            // is capped at 10, and since both ends are equal the label collapses to "10/10".
            int to = getTo(current, step, total);
            int c = current + 1;
            return c == to ? c + "/" + total : c + "-" + to + "/" + total;
        }
    }

    private int getTo(int current, int step, int total) {
        return Math.min(current + step, total);
    }

    private static int findEntryIndex(List<RegEntry> entries, String regEntryId) {
        if (StringUtils.isNotBlank(regEntryId)) {
            for(int i = 0; i < entries.size(); ++i) {
                if ((entries.get(i)).getId().equals(regEntryId)) {
                    return i;
                }
            }
        }

        return 0;
    }

    private static String findEntryTo(List<RegEntry> entries, String regEntryId, int step) {
        if (StringUtils.isNotBlank(regEntryId)) {
            for(int i = 0; i < entries.size(); ++i) {
                if ((entries.get(i)).getId().equals(regEntryId)) {
                    return tryToGetId(entries, i, step);
                }
            }
        }

        return tryToGetId(entries, 0, step);
    }

    private static String tryToGetId(List<RegEntry> entries, int index, int step) {
        if (entries != null && !entries.isEmpty()) {
            try {
                // An index outside the list, above or below, makes get throw. The exception is
                // turned into a null id.
                return (entries.get(index + step)).getId();
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Integer division picks the window that holds the entry. For example, index 7 with pagerSize
     * 3 is on page 2, so the id at index 6 is returned. Any exception, such as a pagerSize of 0,
     * returns the given entryId unchanged.
     */
    public static String findFirstEntryIdOnPageWith(String entryId, List<RegEntry> entries, int pagerSize) {
        try {
            int entryIndex = findEntryIndex(entries, entryId);
            int page = entryIndex / pagerSize;
            return (entries.get(page * pagerSize)).getId();
        } catch (Exception e) {
            return entryId;
        }
    }

    public String toString() {
        return "ConfiFormsPager{current=" + this.current + ", step=" + this.step + ", previous='" + this.previous + '\'' + ", next='" + this.next + '\'' + ", total=" + this.total + '}';
    }
}
