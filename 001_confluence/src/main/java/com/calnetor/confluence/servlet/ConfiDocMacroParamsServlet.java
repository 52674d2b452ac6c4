/*
 * Returns a JSON array describing the latest version of each attachment on one page, but only to a
 * user who may view that page. doGet parses pageId, checks VIEW permission, and writes one object
 * per attachment built by asJSON. POST is handled the same way.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import org.json.JSONArray;
import org.json.JSONObject;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

public class ConfiDocMacroParamsServlet extends HttpServlet {
    AttachmentManager attachmentManager;
    PageManager pageManager;
    PermissionManager permissionManager;

    public ConfiDocMacroParamsServlet(final @ComponentImport AttachmentManager attachmentManager,
                                      final @ComponentImport PageManager pageManager,
                                      final @ComponentImport PermissionManager permissionManager) {
        this.attachmentManager = attachmentManager;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String pageId = req.getParameter("pageId");
        // pageId is parsed without a blank check, so a missing or non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        AbstractPage page = pageManager.getAbstractPage(Long.parseLong(pageId));
        // A page that does not exist and a page the user may not view both give the same 404, so
        // the response does not distinguish them.
        if (page == null || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The content type and charset are set before getWriter so that the writer uses UTF-8.
        resp.setContentType("application/json;charset=utf-8");
        PrintWriter writer = resp.getWriter();
        JSONArray attachments = new JSONArray();
        for (Attachment attachment : attachmentManager.getLatestVersionsOfAttachments(page)) {
            attachments.put(asJSON(attachment));
        }
        // The array is printed in its compact string form; a page with no attachments gives "[]".
        writer.print(attachments);

        writer.flush();
        writer.close();
    }

    /**
     * Each object carries the attachment id, its file name under "name", and its version number.
     */
    private JSONObject asJSON(Attachment attachment) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", attachment.getId());
        jsonObject.put("name", attachment.getFileName());
        jsonObject.put("version", attachment.getVersion());
        return jsonObject;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
}
