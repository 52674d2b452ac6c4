// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/** Adds comments to content; each comment is kept on its content. */
public class CommentManager {

    /** A new comment with the body (storage format) on the content, as a reply to the parent when one is given. */
    public Comment addCommentToObject(ContentEntityObject content, Comment parent, String body) {
        Comment comment = new Comment();
        comment.setId(PageManager.nextId());
        comment.setContainer(content);
        comment.setBodyAsString(body);
        content.getComments().add(comment);
        return comment;
    }
}
