package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.pages.actions.AbstractPageAwareAction;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.List;

/** Base of the forms' actions (the parts the form core uses). */
public class BaseAction extends AbstractPageAwareAction {
    /** The session attribute that keeps the errors to show on the next page, per scope. */
    static final String SESSION_ERRORS = "confiforms.action.errors.";

    /** Keeps the errors in the user's session under the scope, after those already kept (no request: nothing kept). */
    @SuppressWarnings("unchecked")
    public static void storeActionErrorsInSession(List<String> errors, String scope) {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request == null || errors == null || errors.isEmpty()) {
            return;
        }
        HttpSession session = request.getSession(true);
        String key = SESSION_ERRORS + GeneralUtils.unnullify(scope);
        List<String> kept = session.getAttribute(key) instanceof List ? (List<String>) session.getAttribute(key) : new ArrayList<>();
        kept.addAll(errors);
        session.setAttribute(key, kept);
    }
}
