// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.applinks.api;

import java.net.URI;

/** The linked application asks the user to authorise the link first. */
public class CredentialsRequiredException extends Exception {
    private final ApplicationLinkRequestFactory factory;

    public CredentialsRequiredException(ApplicationLinkRequestFactory factory, String message) {
        super(message);
        this.factory = factory;
    }

    public CredentialsRequiredException(String message) {
        this(null, message);
    }

    /** Where the user authorises the link: the linked application's own page for it. */
    public URI getAuthorisationURI() {
        return factory == null ? null : factory.getApplicationLink().getDisplayUrl().resolve("/plugins/servlet/applinks/oauth/login-dance/authorize");
    }
}
