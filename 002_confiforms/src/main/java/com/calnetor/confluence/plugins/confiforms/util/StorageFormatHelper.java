package com.calnetor.confluence.plugins.confiforms.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Edits of a macro in storage format.
 */
public class StorageFormatHelper {

    /**
     * Sets a parameter of the outer macro of the given storage format: changes the
     * ac:parameter of that name, or adds one when the macro has none.
     */
    public static String updateParameter(String storageFormat, String parameterName, String value) {
        if (storageFormat == null) {
            return null;
        }
        Document document = Jsoup.parse(storageFormat, "", Parser.xmlParser());
        document.outputSettings().prettyPrint(false);
        Element macro = document.children().isEmpty() ? null : document.child(0);
        if (macro == null) {
            return storageFormat;
        }
        for (Element child : macro.children()) {
            if ("ac:parameter".equals(child.tagName()) && parameterName.equals(child.attr("ac:name"))) {
                child.text(GeneralUtils.unnullify(value));
                return document.outerHtml();
            }
        }
        macro.prependElement("ac:parameter").attr("ac:name", parameterName).text(GeneralUtils.unnullify(value));
        return document.outerHtml();
    }
}
