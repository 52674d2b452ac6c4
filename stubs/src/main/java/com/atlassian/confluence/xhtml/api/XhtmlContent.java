// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;

import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;

/**
 * Storage format (XHTML with ac: and ri: elements) to view HTML: each macro is run through the
 * registered macro of its name; links and images become plain HTML.
 */
public class XhtmlContent {
    public interface MacroDefinitionHandler extends com.atlassian.confluence.xhtml.api.MacroDefinitionHandler {
    }

    private static final String[] BOX_MACROS = {"info", "note", "tip", "warning", "panel", "excerpt", "details"};
    private final Map<String, Macro> macros = new ConcurrentHashMap<>();

    /**
     * Only these built-in macros and those passed to registerMacro exist here. The real host
     * resolves macros through its installed macro modules, so any other name renders as an
     * unknown-macro error in this stub.
     */
    public XhtmlContent() {
        for (String name : BOX_MACROS) {
            macros.put(name, new BoxMacro(name));
        }
        macros.put("code", new CodeMacro());
    }

    public void registerMacro(String name, Macro macro) {
        macros.put(name, macro);
    }

    /**
     * Only macros, page links, images and placeholders are converted here. Other ac: and ri:
     * elements, such as emoticons, which the real host turns into HTML, stay in the output
     * unchanged.
     */
    public String convertStorageToView(String storage, ConversionContext context) throws XMLStreamException, XhtmlException {
        Document document = parse(storage);
        List<String> rendered = new ArrayList<>();
        for (Element macro : topLevelMacros(document)) {
            rendered.add(render(macro, context));
            macro.replaceWith(new Comment("macro:" + (rendered.size() - 1)));
        }
        for (Element link : document.select("ac|link")) {
            Element page = link.selectFirst("ri|page");
            String title = page == null ? "" : page.attr("ri:content-title");
            String space = page == null || page.attr("ri:space-key").isEmpty() ? context.getSpaceKey() : page.attr("ri:space-key");
            Element body = link.selectFirst("ac|plain-text-link-body, ac|link-body");
            Element anchor = new Element("a").attr("href", "/display/" + space + "/" + title.replace(' ', '+'));
            anchor.text(body == null || body.text().isEmpty() ? title : body.text());
            link.replaceWith(anchor);
        }
        for (Element image : document.select("ac|image")) {
            Element attachment = image.selectFirst("ri|attachment");
            Element url = image.selectFirst("ri|url");
            // An attachment image always points at the current entity here. An ri:page inside
            // ri:attachment, which in the host names the page that holds the attachment, is
            // ignored.
            String src = url != null ? url.attr("ri:value") : attachment == null ? "" :
                    "/download/attachments/" + (context.getEntity() == null ? "" : context.getEntity().getIdAsString()) + "/" + attachment.attr("ri:filename");
            image.replaceWith(new Element("img").attr("src", src));
        }
        document.select("ac|placeholder").remove();
        String html = document.html();
        for (int i = 0; i < rendered.size(); i++) {
            html = html.replace("<!--macro:" + i + "-->", rendered.get(i));
        }
        return html;
    }

    public void handleMacroDefinitions(String storage, ConversionContext context, com.atlassian.confluence.xhtml.api.MacroDefinitionHandler handler) throws XhtmlException {
        for (Element macro : topLevelMacros(parse(storage))) {
            handler.handle(toDefinition(macro));
        }
    }

    private String render(Element element, ConversionContext context) throws XMLStreamException, XhtmlException {
        MacroDefinition definition = toDefinition(element);
        Macro macro = macros.get(definition.getName());
        if (macro == null) {
            return "<span class=\"error\">Unknown macro: '" + Entities.escape(definition.getName()) + "'</span>";
        }
        String body = definition.getBodyText();
        if (definition.getBodyType() == Macro.BodyType.RICH_TEXT && !requiresStorage(macro)) {
            body = convertStorageToView(body, context);
        }
        Object previousDefinition = context.getProperty("macroDefinition");
        Object previousName = context.getProperty("macroName");
        context.setProperty("macroDefinition", definition);
        context.setProperty("macroName", definition.getName());
        try {
            return macro.execute(new LinkedHashMap<>(definition.getParameters()), body, context);
        } catch (MacroExecutionException | RuntimeException e) {
            return "<div class=\"error\">Error rendering macro '" + Entities.escape(definition.getName()) + "' : " + Entities.escape(String.valueOf(e.getMessage())) + "</div>";
        } finally {
            context.setProperty("macroDefinition", previousDefinition);
            context.setProperty("macroName", previousName);
        }
    }

    private static boolean requiresStorage(Macro macro) {
        try {
            RequiresFormat format = macro.getClass().getMethod("execute", Map.class, String.class, ConversionContext.class).getAnnotation(RequiresFormat.class);
            return format != null && format.value() == Format.Storage;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    static Document parse(String storage) {
        Document document = Parser.xmlParser().parseInput(storage == null ? "" : storage, "");
        document.outputSettings().prettyPrint(false).syntax(Document.OutputSettings.Syntax.xml).escapeMode(Entities.EscapeMode.xhtml);
        return document;
    }

    private static boolean isMacro(Node node) {
        return node instanceof Element && ("ac:structured-macro".equals(((Element) node).tagName()) || "ac:macro".equals(((Element) node).tagName()));
    }

    private static List<Element> topLevelMacros(Node root) {
        List<Element> found = new ArrayList<>();
        for (Node child : root.childNodes()) {
            if (isMacro(child)) {
                found.add((Element) child);
            } else {
                found.addAll(topLevelMacros(child));
            }
        }
        return found;
    }

    static MacroDefinition toDefinition(Element element) {
        Map<String, String> parameters = new LinkedHashMap<>();
        MacroDefinition.Builder builder = MacroDefinition.builder().withName(element.attr("ac:name"));
        for (Element child : element.children()) {
            if ("ac:parameter".equals(child.tagName())) {
                Element page = child.selectFirst("ri|page");
                parameters.put(child.attr("ac:name"), page == null ? child.text() :
                        (page.attr("ri:space-key").isEmpty() ? "" : page.attr("ri:space-key") + ":") + page.attr("ri:content-title"));
            } else if ("ac:rich-text-body".equals(child.tagName())) {
                builder.withMacroBody(new RichTextMacroBody(child.html()));
            } else if ("ac:plain-text-body".equals(child.tagName())) {
                builder.withMacroBody(new PlainTextMacroBody(child.wholeText()));
            }
        }
        if (!element.attr("ac:macro-id").isEmpty()) {
            builder.withMacroIdentifier(MacroId.fromString(element.attr("ac:macro-id")));
        }
        return builder.withParameters(parameters).build();
    }

    /** The host's own box macros: the body in a div with the macro's name as class. */
    private static class BoxMacro implements Macro {
        private final String name;

        BoxMacro(String name) {
            this.name = name;
        }

        /**
         * Parameters such as title are ignored, and the markup is a bare div. The host's info,
         * note and panel macros use their title and render their own richer markup.
         */
        public String execute(Map<String, String> parameters, String body, ConversionContext context) {
            return "<div class=\"confluence-macro-" + name + "\">" + (body == null ? "" : body) + "</div>";
        }

        public BodyType getBodyType() {
            return BodyType.RICH_TEXT;
        }

        public OutputType getOutputType() {
            return OutputType.BLOCK;
        }
    }

    /**
     * Lets the updater change each top-level macro (name kept): its parameters and body are
     * written back into the storage format.
     */
    public String updateMacroDefinitions(String storage, ConversionContext context, MacroDefinitionUpdater updater) throws XhtmlException {
        Document document = parse(storage);
        for (Element macro : topLevelMacros(document)) {
            MacroDefinition definition = updater.update(toDefinition(macro));
            for (Element child : macro.children()) {
                if (child.tagName().matches("ac:(parameter|rich-text-body|plain-text-body)")) {
                    child.remove();
                }
            }
            for (Map.Entry<String, String> parameter : definition.getParameters().entrySet()) {
                macro.appendElement("ac:parameter").attr("ac:name", parameter.getKey()).text(parameter.getValue() == null ? "" : parameter.getValue());
            }
            if (definition.getBody() instanceof PlainTextMacroBody) {
                macro.appendElement("ac:plain-text-body").appendChild(new org.jsoup.nodes.CDataNode(definition.getBodyText()));
            } else if (definition.hasBody()) {
                macro.appendElement("ac:rich-text-body").append(definition.getBodyText());
            }
        }
        return document.html();
    }

    /** The host's code macro: the plain-text body as escaped preformatted text. */
    private static class CodeMacro extends BoxMacro {
        CodeMacro() {
            super("code");
        }

        @Override
        public String execute(Map<String, String> parameters, String body, ConversionContext context) {
            // No syntax highlighting and no parameters such as language or title, unlike the
            // host's code macro.
            return "<pre class=\"code\">" + Entities.escape(body == null ? "" : body) + "</pre>";
        }
    }
}
