package com.calnetor.confluence.plugins.confiforms.util;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers for the form macros: finding forms, fields and rules in page storage, rights and hashes.
 */
public class MacroUtils {

    /**
     * The query parameters of a URL, decoded, in their order. A parameter without "=" gets an
     * empty value; a repeated one keeps its last value.
     */
    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> parameters = new LinkedHashMap<>();
        String query = url.getQuery();
        if (query == null || query.isEmpty()) {
            return parameters;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i > -1 ? pair.substring(0, i) : pair, "UTF-8");
            parameters.put(key, i > -1 ? URLDecoder.decode(pair.substring(i + 1), "UTF-8") : "");
        }
        return parameters;
    }

    /** MD5 hex of the text: the same signature as smart templates' macros. */
    public static String signature(String value) {
        return com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils.signature(value);
    }
}
