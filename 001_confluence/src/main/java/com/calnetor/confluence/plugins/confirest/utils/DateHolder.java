package com.calnetor.confluence.plugins.confirest.utils;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Generic date holder. Class to abstract date and time holder.
 *
 */
public class DateHolder {

    /**
     * Milliseconds since the epoch, as returned by Date.getTime().
     */
    private final long timestamp;

    public DateHolder(final long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return String.valueOf(timestamp);
    }

    public Date getDate() {
        return new Date(timestamp);
    }

    /**
     * @param value to be converted to Date object
     * @return true if value can be converted to date object.
     */
    public static boolean isConvertable(final Object value) {
        // True exactly when create returns a holder.
        return create(value) != null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Create DateHolder
     *
     * @param value that can be converted to date object
     * @return DateHolder or null if it cannot be converted
     */
    public static DateHolder create(final Object value) {
        // An existing holder is returned as it is, not copied.
        if (value instanceof DateHolder) {
            return (DateHolder) value;
        } else if (value instanceof Timestamp) {
            return new DateHolder(((Timestamp) value).getTime());
        } else if (value instanceof Date) {
            return new DateHolder(((Date) value).getTime());
        } else {
            try {
                // Anything else is parsed from toString() as a long, so "1700000000000" works.
                // "1.5", non-numeric text and null (through the caught NullPointerException) all
                // give null.
                return new DateHolder(new Long(value.toString()));
            } catch (Exception e) {
                return null;
            }
        }
    }
}
