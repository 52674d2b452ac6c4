package com.calnetor.confluence.plugins.confiforms.util;

/**
 * Text fixes for storage format and rendered content.
 */
public class ContentUtils {

    /**
     * Storage format re-serialised by an HTML/XML parser: named entities that storage format
     * does not know become numeric ones, and HTML void tags are closed.
     */
    public static String fixStorageFormat(String storageFormat) {
        if (storageFormat == null) {
            return null;
        }
        return storageFormat.replace("&nbsp;", "&#160;")
                .replaceAll("<(br|hr|col)(\\s[^<>]*?)?></\\1>", "<$1$2/>")
                .replaceAll("<(br|hr|col)(\\s[^<>]*?)?\\s*(?<!/)>", "<$1$2/>");
    }

    /**
     * Makes rendered content usable outside its page: site-relative links and images
     * ("/download/...", "/pages/...") get the base URL, and with dropStyles the inline
     * style attributes are removed.
     */
    public static String fixPathsAndStyles(String content, boolean dropStyles) {
        if (content == null) {
            return null;
        }
        String baseUrl = GeneralUtils.unnullify(GeneralUtils.getBaseUrl());
        String fixed = content.replaceAll("(href|src)=\"/(?!/)", "$1=\"" + baseUrl.replace("$", "\\$") + "/");
        return dropStyles ? fixed.replaceAll("\\sstyle=\"[^\"]*\"", "") : fixed;
    }
}
