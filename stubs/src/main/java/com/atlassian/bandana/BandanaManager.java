// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.bandana;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Key-value settings per context, in memory. */
public class BandanaManager {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object getValue(BandanaContext context, String key) {
        return values.get(context.getKey() + "/" + key);
    }

    public void setValue(BandanaContext context, String key, Object value) {
        if (value == null) {
            removeValue(context, key);
        } else {
            values.put(context.getKey() + "/" + key, value);
        }
    }

    public void removeValue(BandanaContext context, String key) {
        values.remove(context.getKey() + "/" + key);
    }
}
