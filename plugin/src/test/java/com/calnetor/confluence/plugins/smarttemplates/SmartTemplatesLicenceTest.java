/*
 * Starts a separate host with HostFixture(false), so the plugin sees no valid licence, and checks
 * that a template macro embedding another page renders the licence warning and none of the
 * embedded body. The try-with-resources stops that host even when an assertion fails.
 */
package com.calnetor.confluence.plugins.smarttemplates;

import static host.HostFixture.macro;
import static host.HostFixture.param;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostFixture;

import org.junit.jupiter.api.Test;

/** Without a licence the host's own licence manager gives, the template macro only warns. */
class SmartTemplatesLicenceTest {
    @Test
    void unlicensedTemplateShowsTheLicenceWarningOnly() throws Exception {
        try (HostFixture fixture = new HostFixture(false)) {
            long source = fixture.createPage("DS", "A", "<p>secret body</p>");
            long target = fixture.createPage("DS", "B", macro("calnetor-smart-template", param("content", source), null));
            String html = fixture.get("/pages/viewpage.action?pageId=" + target, "user1");
            assertTrue(html.contains("This app is not licensed"), html);
            assertFalse(html.contains("secret body"), html);
        }
    }
}
