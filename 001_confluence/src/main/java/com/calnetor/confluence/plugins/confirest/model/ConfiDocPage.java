/*
 * Pairs a body string with a ContentEntityObject. Both are set once in the constructor and read
 * through getters, and toString prints both.
 */
package com.calnetor.confluence.plugins.confirest.model;

import com.atlassian.confluence.core.ContentEntityObject;

public class ConfiDocPage{

    private final String body;
    private final ContentEntityObject originalCEO;

    /**
     * The argument order is the entity first, then body, which is the reverse of the field
     * declarations.
     */
    public ConfiDocPage(ContentEntityObject originalCEO,  String body){
        this.body = body;
        this.originalCEO = originalCEO;
    }

    public String getBody() {
        return body;
    }

    public ContentEntityObject getOriginalCEO() {
        return originalCEO;
    }

    @Override
    public String toString() {
        return "ConfiDocPage{" +
                "body='" + body + '\'' +
                ", originalCEO=" + originalCEO +
                '}';
    }
}
