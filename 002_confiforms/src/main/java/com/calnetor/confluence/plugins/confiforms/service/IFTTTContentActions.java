/*
 * Carries out the rule actions that change Confluence content for an entry event. run picks the
 * action by its name, resolves the page it works on and a second value from the rule's extras, and
 * calls the matching host manager. findPage resolves pages, findUsers resolves users and split
 * breaks comma lists; the label, watcher, restriction and attachment actions all share these
 * helpers. Page, blog post, copy and comment actions return the new content's id, attachment
 * actions the attachments' ids, label actions the label names, rendering the view HTML and
 * revision the new version; the rest return the changed page's id.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Runs the IFTTT rule actions that act on Confluence content (pages, blog posts, comments, labels, attachments, watchers, restrictions).
 * <p>
 * What each action takes: the rule's title ("Parameters") is what the action makes or sets (a title, label names, user names,
 * attachments), its body the content (storage format); its extras name the page the action works on (a page id, or a title in
 * the form page's space; the form page when blank), its additional extras the second value (a space key, the destination page,
 * label names). Extras and additional extras may hold [entry.field] references, as the title and body do. Lists are separated by
 * commas; attachments are given by id (as a file field keeps them) or by file name on the page. User names default to the user
 * who saved the entry.
 */
public class IFTTTContentActions {
    /**
     * The actions run knows. StorageManager asks handles first and passes every other action to
     * its other action runner, so an action added to run must also be listed here.
     */
    private static final List<String> ACTIONS = Arrays.asList(IFTTTRule.ACTION_CREATE_PAGE, IFTTTRule.ACTION_CREATE_BLOGPOST,
            IFTTTRule.ACTION_CREATE_COMMENT, IFTTTRule.ACTION_ADD_PAGE_LABEL, IFTTTRule.ACTION_REMOVE_PAGE_LABEL,
            IFTTTRule.ACTION_ADD_ATTACHMENT_LABEL, IFTTTRule.ACTION_REMOVE_ATTACHMENT_LABEL, IFTTTRule.ACTION_CREATE_ATTACHMENT,
            IFTTTRule.ACTION_MOVE_ATTACHMENT, IFTTTRule.ACTION_COPY_ATTACHMENT, IFTTTRule.ACTION_DELETE_ATTACHMENT,
            IFTTTRule.ACTION_PAGE_RENAME, IFTTTRule.ACTION_PAGE_MOVE, IFTTTRule.ACTION_PAGE_COPY, IFTTTRule.ACTION_PAGE_DELETE,
            IFTTTRule.ACTION_PAGE_REINDEX, IFTTTRule.ACTION_PAGE_WATCHER_ADD, IFTTTRule.ACTION_PAGE_WATCHER_REMOVE,
            IFTTTRule.ACTION_PAGE_RESTRICT_VIEW, IFTTTRule.ACTION_PAGE_RESTRICT_EDIT, IFTTTRule.ACTION_PAGE_REMOVE_VIEW_RESTRICTIONS,
            IFTTTRule.ACTION_PAGE_REMOVE_EDIT_RESTRICTIONS, IFTTTRule.ACTION_REVISION, IFTTTRule.ACTION_RENDER_MACRO);

    private PageManager pageManager;
    private SpaceManager spaceManager;
    private LabelManager labelManager;
    private AttachmentManager attachmentManager;
    private CommentManager commentManager;
    private NotificationManager notificationManager;
    private ConfluenceIndexer confluenceIndexer;
    private UserAccessor userAccessor;
    private XhtmlContent xhtmlContent;

    /**
     * Exact, case-sensitive match of the action name against ACTIONS.
     */
    public boolean handles(String action) {
        return ACTIONS.contains(action);
    }

    /** Runs the action for the rule; title and body are already filled from the entry; returns the action's result (kept under the rule's result name); throws on failure. */
    public Object run(IFTTTRule rule, String title, String body, IFTTTEvent event, ContentEntityObject page, ContentEntityObject storagePage, String formName, String username) throws Exception {
        // A blank username gives no user, so findUsers has no default and the watcher and
        // restriction actions change nothing unless the title names users.
        ConfluenceUser user = StringUtils.isBlank(username) ? null : userAccessor.getUserByName(username);
        // the entry (the removed one on a deletion) with the results of the rules run before, as the title and body are filled
        RegEntry entry = (event.getEntry() != null ? event.getEntry() : event.getOldEntry()).createCopy();
        // Each result of a rule run before is added as a field under its result name, as text
        // (String.valueOf, so a null result becomes "null"). This lets extras such as
        // [entry.myResult] point at an id made by an earlier rule.
        for (Map.Entry<String, Object> result : event.getCustomResultsContext().entrySet()) {
            entry.addFieldValue(result.getKey(), String.valueOf(result.getValue()));
        }
        // Extras are filled like the title and then trimmed, so a reference that resolves to blank
        // text makes findPage fall back to the form page.
        String extras = ValueFinder.applyContextDataVars(rule.getExtras(), entry, user, null, false, false, null).trim();
        String more = ValueFinder.applyContextDataVars(rule.getAdditionalExtras(), entry, user, null, false, false, null).trim();
        String action = rule.getAction();
        if (IFTTTRule.ACTION_CREATE_PAGE.equals(action) || IFTTTRule.ACTION_CREATE_BLOGPOST.equals(action)) {
            // Blank extras leave the parent null, so a new page gets no parent.
            AbstractPage parent = StringUtils.isBlank(extras) ? null : findPage(extras, page);
            AbstractPage created = IFTTTRule.ACTION_CREATE_PAGE.equals(action) ? new Page() : new BlogPost();
            // The space is chosen in this order: a non-blank additional extras as a space key
            // (created when missing), then the parent's space, then the form page's space. The
            // last cast needs the form page to be a page or blog post.
            created.setSpace(StringUtils.isNotBlank(more) ? spaceManager.getOrCreateSpace(more) : parent != null ? parent.getSpace() : ((AbstractPage) page).getSpace());
            // Only a page gets a parent, and only a page parent. A blog post ignores the parent,
            // and a page whose named parent is a blog post is made without a parent but still
            // lands in that blog post's space.
            if (created instanceof Page && parent instanceof Page) {
                ((Page) created).setParent((Page) parent);
            }
            created.setTitle(title);
            created.setBodyAsString(body);
            pageManager.saveContentEntity(created);
            return created.getIdAsString();
        }
        if (IFTTTRule.ACTION_RENDER_MACRO.equals(action)) {
            // Renders the filled body from storage format to view HTML in the form page's context
            // and returns it; nothing is saved, and the form page must not be null.
            return xhtmlContent.convertStorageToView(body, new DefaultConversionContext(page.toPageContext()));
        }
        // Routing rests on the action's name: any action containing "Attachment" goes to
        // runOnAttachments. That method gets the page from extras, where files are created or
        // found by name, and the form page, against which additional extras is resolved.
        if (action.contains("Attachment")) {
            return runOnAttachments(action, title, body, findPage(extras, page), page, more, user);
        }
        // Every action below works on this page; findPage throws when extras name no existing
        // page, before anything is changed.
        AbstractPage target = findPage(extras, page);
        if (IFTTTRule.ACTION_CREATE_COMMENT.equals(action)) {
            // The body is added as a top-level comment (no parent comment), the comment's id is
            // returned, and the page itself is not saved again.
            return commentManager.addCommentToObject(target, null, body).getIdAsString();
        } else if (IFTTTRule.ACTION_ADD_PAGE_LABEL.equals(action) || IFTTTRule.ACTION_REMOVE_PAGE_LABEL.equals(action)) {
            // Label names come from the title, and the cleaned, joined names are returned instead
            // of the page id.
            return label(target, title, IFTTTRule.ACTION_ADD_PAGE_LABEL.equals(action));
        } else if (IFTTTRule.ACTION_PAGE_RENAME.equals(action)) {
            // Rename, move and revision only change the page in memory here; the shared save after
            // the branches stores them.
            target.setTitle(title);
        } else if (IFTTTRule.ACTION_PAGE_MOVE.equals(action)) {
            // The destination must be a page and so must the moved content, or the casts throw.
            // The page takes its new parent's space, so a move can cross spaces.
            Page parent = (Page) findPage(more, page);
            ((Page) target).setParent(parent);
            target.setSpace(parent.getSpace());
        } else if (IFTTTRule.ACTION_PAGE_COPY.equals(action)) {
            Page copy = new Page();
            // With blank additional extras the copy goes beside the original under the same
            // parent. A top-level original gives a null parent, and the copy then stays in the
            // original's space.
            Page parent = StringUtils.isBlank(more) ? ((Page) target).getParent() : (Page) findPage(more, page);
            copy.setSpace(parent == null ? target.getSpace() : parent.getSpace());
            copy.setParent(parent);
            // Example: copying "Budget" with a blank title gives "Copy of Budget"; only the title,
            // body, space and parent are set on the copy.
            copy.setTitle(StringUtils.isBlank(title) ? "Copy of " + target.getTitle() : title);
            copy.setBodyAsString(target.getBodyAsString());
            pageManager.saveContentEntity(copy);
            return copy.getIdAsString();
        } else if (IFTTTRule.ACTION_PAGE_DELETE.equals(action)) {
            // These branches return at once, so a trashed or reindexed page is not saved again by
            // the shared save.
            pageManager.trashPage(target);
            return target.getIdAsString();
        } else if (IFTTTRule.ACTION_PAGE_REINDEX.equals(action)) {
            confluenceIndexer.reIndex(target);
            return target.getIdAsString();
        } else if (IFTTTRule.ACTION_PAGE_WATCHER_ADD.equals(action) || IFTTTRule.ACTION_PAGE_WATCHER_REMOVE.equals(action)) {
            // With no names in the title the only watcher is the user who saved the entry.
            // findUsers resolves every name before the loop starts, so an unknown name throws
            // before any watcher is added or removed.
            for (ConfluenceUser watcher : findUsers(title, user)) {
                if (IFTTTRule.ACTION_PAGE_WATCHER_ADD.equals(action)) {
                    notificationManager.addContentNotification(watcher, target);
                } else {
                    notificationManager.removeContentNotification(watcher, target);
                }
            }
            return target.getIdAsString();
        } else if (IFTTTRule.ACTION_PAGE_RESTRICT_VIEW.equals(action) || IFTTTRule.ACTION_PAGE_RESTRICT_EDIT.equals(action)) {
            for (ConfluenceUser allowed : findUsers(title, user)) {
                // Each user's key is added to the page's View or Edit permission set, chosen by
                // the action.
                target.getContentPermissionSet(IFTTTRule.ACTION_PAGE_RESTRICT_VIEW.equals(action) ? "View" : "Edit").addUserKey(allowed.getKey());
            }
            return target.getIdAsString();
        } else if (IFTTTRule.ACTION_PAGE_REMOVE_VIEW_RESTRICTIONS.equals(action) || IFTTTRule.ACTION_PAGE_REMOVE_EDIT_RESTRICTIONS.equals(action)) {
            // Empties the whole View or Edit permission set of the page, depending on the action.
            target.getContentPermissionSet(IFTTTRule.ACTION_PAGE_REMOVE_VIEW_RESTRICTIONS.equals(action) ? "View" : "Edit").removeAll();
            return target.getIdAsString();
        } else if (IFTTTRule.ACTION_REVISION.equals(action)) {
            target.setBodyAsString(body);
            // The new body is set and the version raised by one before the shared save; a page at
            // version 4 ends at version 5 and run returns "5".
            target.setVersion(target.getVersion() + 1);
        }
        // Shared save for rename, move and revision.
        pageManager.saveContentEntity(target);
        // Revision reports the new version number; rename and move report the page id.
        return IFTTTRule.ACTION_REVISION.equals(action) ? String.valueOf(target.getVersion()) : target.getIdAsString();
    }

    /** Create: a text file named by the title with the body as its content; the others: the attachments of the title. */
    private Object runOnAttachments(String action, String title, String body, AbstractPage page, ContentEntityObject formPage, String more, ConfluenceUser user) throws Exception {
        if (IFTTTRule.ACTION_CREATE_ATTACHMENT.equals(action)) {
            // The content type is guessed from the file name in the title, with text/plain as
            // fallback: "report.html" gives text/html, and "notes" with no extension gives
            // text/plain. The body is stored as UTF-8 bytes.
            String contentType = URLConnection.guessContentTypeFromName(title);
            return String.valueOf(attach(page, title, contentType == null ? "text/plain" : contentType, body.getBytes(StandardCharsets.UTF_8), user).getId());
        }
        List<String> results = new ArrayList<>();
        // References are handled one by one. One that is not found throws, and the earlier ones
        // stay labelled, moved, copied or deleted.
        for (String ref : split(title)) {
            // A reference that GeneralUtils.isNumber accepts is read as an attachment id; any
            // other is a file name on the page from extras.
            Attachment attachment = GeneralUtils.isNumber(ref) ? attachmentManager.getAttachment(Long.parseLong(ref)) : attachmentManager.getAttachment(page, ref);
            if (attachment == null) {
                throw new IllegalArgumentException("Attachment not found: " + ref);
            }
            if (IFTTTRule.ACTION_ADD_ATTACHMENT_LABEL.equals(action) || IFTTTRule.ACTION_REMOVE_ATTACHMENT_LABEL.equals(action)) {
                // For attachments the label names come from additional extras, because the title
                // already names the attachments.
                label(attachment, more, IFTTTRule.ACTION_ADD_ATTACHMENT_LABEL.equals(action));
            } else if (IFTTTRule.ACTION_MOVE_ATTACHMENT.equals(action)) {
                // The destination is resolved from additional extras against the form page; blank
                // moves the attachment to the form page.
                attachmentManager.moveAttachment(attachment, findPage(more, formPage));
            } else if (IFTTTRule.ACTION_COPY_ATTACHMENT.equals(action)) {
                // The data is read whole into memory and saved as a new attachment on the
                // destination. Since attachment is replaced, the result lists the copy's id, not
                // the original's.
                try (InputStream data = attachmentManager.getAttachmentData(attachment)) {
                    attachment = attach(findPage(more, formPage), attachment.getFileName(), attachment.getContentType(),
                            data.readAllBytes(), user);
                }
            } else {
                // Every other attachment action that reaches this loop is a deletion.
                attachmentManager.removeAttachmentFromServer(attachment);
            }
            results.add(String.valueOf(attachment.getId()));
        }
        // Example: a title of "12, report.pdf" where report.pdf has id 34 gives "12,34".
        return StringUtils.join(results, ",");
    }

    /**
     * Builds and saves a new attachment; its creation and modification times are the same instant,
     * and the given user, null included, is set as both creator and modifier.
     */
    private Attachment attach(AbstractPage page, String fileName, String contentType, byte[] bytes, ConfluenceUser user) {
        Attachment attachment = new Attachment();
        attachment.setContainer(page);
        attachment.setFileName(fileName);
        attachment.setContentType(contentType);
        attachment.setCreationDate(new Date());
        attachment.setLastModificationDate(attachment.getCreationDate());
        attachment.setCreator(user);
        attachment.setLastModifier(user);
        return attachmentManager.saveAttachment(attachment, bytes);
    }

    private String label(Object content, String names, boolean add) {
        for (String name : split(names)) {
            if (add) {
                labelManager.addLabel(content, new Label(name));
            } else {
                labelManager.removeLabel(content, new Label(name));
            }
        }
        return StringUtils.join(split(names), ",");
    }

    /** The page with that id, or with that title in the space of the form page; the form page when blank; throws when not found. */
    private AbstractPage findPage(String ref, ContentEntityObject formPage) {
        AbstractPage found;
        if (StringUtils.isBlank(ref)) {
            found = (AbstractPage) formPage;
        } else if (GeneralUtils.isNumber(ref)) {
            found = pageManager.getAbstractPage(Long.parseLong(ref));
        } else {
            // A title is looked up in the form page's space; with no form page the space key
            // passed is null.
            found = pageManager.getPage(formPage == null ? null : ((AbstractPage) formPage).getSpaceKey(), ref);
        }
        if (found == null) {
            throw new IllegalArgumentException("Page not found: " + ref);
        }
        return found;
    }

    /** The users named (comma separated), or the given user when none is named. */
    private List<ConfluenceUser> findUsers(String names, ConfluenceUser user) {
        List<ConfluenceUser> users = new ArrayList<>();
        for (String name : split(names)) {
            ConfluenceUser found = userAccessor.getUserByName(name);
            if (found == null) {
                throw new IllegalArgumentException("User not found: " + name);
            }
            users.add(found);
        }
        // The fallback applies only when no name was given; if that user is null too the list is
        // empty and the caller's loop does nothing.
        if (users.isEmpty() && user != null) {
            users.add(user);
        }
        return users;
    }

    /**
     * Splits a comma list, dropping blank items and trimming the rest: " a, ,b," gives [a, b]. The
     * label, user and attachment lists all pass through here.
     */
    private static List<String> split(String values) {
        List<String> parts = new ArrayList<>();
        for (String value : StringUtils.split(GeneralUtils.unnullify(values), ",")) {
            if (StringUtils.isNotBlank(value)) {
                parts.add(value.trim());
            }
        }
        return parts;
    }

    /**
     * run and its helpers use these managers without null checks, so each must be set before the
     * first rule runs.
     */
    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setLabelManager(LabelManager labelManager) {
        this.labelManager = labelManager;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void setCommentManager(CommentManager commentManager) {
        this.commentManager = commentManager;
    }

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public void setConfluenceIndexer(ConfluenceIndexer confluenceIndexer) {
        this.confluenceIndexer = confluenceIndexer;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setXhtmlContent(XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }
}
