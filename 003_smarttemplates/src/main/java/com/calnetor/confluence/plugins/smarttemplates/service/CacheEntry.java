/*
 * Immutable cache value that pairs string content with the wall-clock time it was created, so a
 * cache can judge its age against a time-to-live.
 */
package com.calnetor.confluence.plugins.smarttemplates.service;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public final class CacheEntry implements Serializable
{
    private final long added;
    private final String content;

    private static final long serialVersionUID = 0;

    public CacheEntry(String content)
    {
        this.content = content;
        this.added = System.currentTimeMillis();
    }

    public long getAdded()
    {
        return added;
    }

    public String getContent()
    {
        return content;
    }

    @Override
    public String toString()
    {
        return "CacheEntry{" +
                "added=" + added +
                "content=" + content +
                '}';
    }

    public boolean isExpired(int ttl)
    {
        // ttl is in minutes, and multiplying by long literals keeps large values from overflowing
        // int. With ttl 5 the cutoff is now minus 300000 ms. With ttl 0 an entry expires once the
        // clock passes its creation millisecond.
        return getAdded() < (System.currentTimeMillis() - (ttl * 60L * 1000L));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CacheEntry that = (CacheEntry) o;

        // Creation time takes part in equality, so two entries with the same content made in
        // different milliseconds are not equal.
        return new EqualsBuilder()
                .append(added, that.added)
                .append(content, that.content)
                .isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37)
                .append(added)
                .append(content)
                .toHashCode();
    }
}
