package com.calnetor.confluence.plugins.confirest.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.htmlparser.Node;
import org.htmlparser.Parser;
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
}
