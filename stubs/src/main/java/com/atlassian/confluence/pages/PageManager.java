// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** The pages of the host, kept in memory by id. */
public class PageManager {
    static final AtomicLong IDS = new AtomicLong(1000);
    private final Map<Long, AbstractPage> pages = new ConcurrentHashMap<>();

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public AbstractPage getAbstractPage(long id) {
        return pages.get(id);
    }

    public Page getPage(long id) {
        AbstractPage page = pages.get(id);
        return page instanceof Page ? (Page) page : null;
    }

    public Page getPage(String spaceKey, String title) {
        for (AbstractPage page : pages.values()) {
            if (page instanceof Page && title != null && title.equals(page.getTitle()) && spaceKey != null && spaceKey.equals(page.getSpaceKey())) {
                return (Page) page;
            }
        }
        return null;
    }

    /**
     * The currentOnly flag is ignored in this stub: it keeps one version of each page and drops
     * trashed pages, so every stored page of the space comes back whatever the flag, whereas in
     * Confluence the flag limits the list to current pages.
     */
    public List<Page> getPages(Space space, boolean currentOnly) {
        List<Page> result = new ArrayList<>();
        for (AbstractPage page : pages.values()) {
            if (page instanceof Page && page.getSpace() == space) {
                result.add((Page) page);
            }
        }
        return result;
    }

    public void saveContentEntity(AbstractPage page) {
        if (page.getId() == 0) {
            page.setId(nextId());
        }
        pages.put(page.getId(), page);
    }

    public BlogPost getBlogPost(long id) {
        AbstractPage page = pages.get(id);
        return page instanceof BlogPost ? (BlogPost) page : null;
    }

    /** Removes the page or blog post from the host. */
    public void trashPage(AbstractPage page) {
        // Confluence moves a trashed page into its space's trash, from where it can be restored;
        // this stub drops it from the map outright, so later lookups by its id return null.
        pages.remove(page.getId());
    }
}
