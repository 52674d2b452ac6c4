package com.calnetor.confluence.plugins.confirest.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * Finds tags in an HTML fragment with the htmlparser library.
 */
public class HtmlParser {

    /**
     * Every tag with this name, nested ones included, in document order. The parser gives its
     * typed nodes, so "tr" comes back as TableRow. Blank html gives an empty list.
     */
    public static List<TagNode> extractRawNodesByName(String html, String tagName) throws ParserException {
        List<TagNode> nodes = new ArrayList<>();
        if (StringUtils.isBlank(html)) {
            return nodes;
        }
        NodeList found = Parser.createParser(html, "UTF-8").extractAllNodesThatMatch(new TagNameFilter(tagName));
        for (Node node : found.toNodeArray()) {
            if (node instanceof TagNode) {
                nodes.add((TagNode) node);
            }
        }
        return nodes;
    }

    /**
     * The HTML of every tag matching a "tag/attribute/value" path, in document order: "div" is any
     * div, "div/class/" any div with a class, "div/class/x" a div whose class is exactly "x".
     */
    public static List<String> extractNodesByNameAndAttributeAndValue(String html, String path) throws ParserException {
        List<String> nodes = new ArrayList<>();
        String[] parts = path == null ? new String[0] : path.split("/", 3);
        if (StringUtils.isBlank(html) || parts.length == 0 || StringUtils.isBlank(parts[0])) {
            return nodes;
        }
        NodeFilter filter = new TagNameFilter(parts[0].trim());
        if (parts.length > 1 && StringUtils.isNotBlank(parts[1])) {
            filter = new AndFilter(filter, parts.length > 2 && StringUtils.isNotEmpty(parts[2]) ?
                    new HasAttributeFilter(parts[1].trim(), parts[2]) : new HasAttributeFilter(parts[1].trim()));
        }
        for (Node node : Parser.createParser(html, "UTF-8").extractAllNodesThatMatch(filter).toNodeArray()) {
            nodes.add(node.toHtml());
        }
        return nodes;
    }
}
