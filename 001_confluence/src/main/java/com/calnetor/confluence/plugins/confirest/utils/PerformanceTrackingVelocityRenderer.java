/*
 * Renders Velocity templates, either by name or from inline content, through Confluence's
 * VelocityUtils, and logs how long each call took and how large the output was.
 * getRenderedTemplate sizes its writer from the template name via guessBufferSize, while
 * getRenderedContent sizes it from the content length. prepareVelocityTemplateBody strips include
 * and parse directives from template text and refuses text containing listed reflection or runtime
 * calls.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.util.velocity.VelocityUtils;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PerformanceTrackingVelocityRenderer {
    /**
     * Returns a Streamable that defers the actual rendering until a consumer calls writeTo.
     */
    public static Streamable renderTemplate(final String templateName, final Map<?, ?> contextMap) {
        long started = System.currentTimeMillis();
        try {
            return new Streamable() {
                @Override
                public void writeTo(Writer writer) {
                    VelocityUtils.writeRenderedTemplate(writer, templateName, contextMap);
                }
            };
        } finally {
            ConfiDocLogger.log("Template " + templateName + " rendered in " + (System.currentTimeMillis() - started) + " ms.");
        }
    }

    public static String getRenderedTemplate(String templateName, Map<?, ?> contextMap) {
        // Starts as an empty string so the finally log can read its length even when rendering
        // throws.
        String renderedTemplate = "";
        long started = System.currentTimeMillis();
        try {
            final StringWriter writer = new StringWriter(guessBufferSize(templateName));
            VelocityUtils.writeRenderedTemplate(writer, templateName, contextMap);
            // Output is trimmed before it is returned and measured.
            renderedTemplate = writer.toString().trim();
            ConfiDocLogger.log("Rendered '" + templateName + "' output size (in bytes) = " + renderedTemplate.length());
            return renderedTemplate;
        } finally {
            ConfiDocLogger.log("Template " + templateName + " rendered in " + (System.currentTimeMillis() - started) + " ms. Output size = " + renderedTemplate.length() + " in bytes");
        }
    }

    /**
     * Gives only an initial StringWriter capacity; larger output still grows the buffer. Matching
     * is by substring, so 'x/confiform-view-card.vm' gives 32768 chars and any unmatched name
     * gives 2048.
     */
    private static int guessBufferSize(String templateName) {
        if(templateName.contains("confiform-view-table.vm")
                || templateName.contains("confiform-view-card.vm")
                || templateName.contains("confiform-view-calendar.vm")){
            return 32*1024;
        }else if(templateName.contains("confiform-view-list.vm")
                || templateName.contains("confiform-view-plain.vm")){
            return 8*1024;
        }else if(templateName.contains("confiform-entry-register.vm")
                || templateName.contains("confiform-entry-filter.vm")){
            return 4*1024;
        }
        return 2*1024;
    }

    public static String getRenderedContent(String templateContent, Map<?, ?> contextMap){
        long started = System.currentTimeMillis();
        String renderedContent = "";
        try {
            // A 1000-char template starts with a 2000-char buffer; an empty template starts at
            // zero capacity.
            final StringWriter writer = new StringWriter(templateContent.length()*2); // twice buffer for output
            VelocityUtils.writeRenderedContent(writer, templateContent, contextMap);
            renderedContent = writer.toString().trim();
            ConfiDocLogger.log("Rendered output size = "+renderedContent.length()+" from a template of size (in bytes) = " + templateContent.length());
            return renderedContent;
        }finally {
            ConfiDocLogger.log("Template " + templateContent + " rendered in " + (System.currentTimeMillis() - started) + " ms. Output size = " + renderedContent.length() + " in bytes");
        }
    }

    public static String prepareVelocityTemplateBody(String templateContent) {
        String previousContent;
        // Repeats until nothing changes, so directives rebuilt by a removal are caught:
        // '#pa#parserse' loses its inner '#parse' to become '#parse', which the next pass removes.
        do {
            previousContent = templateContent;
            templateContent = StringUtils.replace(templateContent, "#parse", "");
            templateContent = StringUtils.replace(templateContent, "#include", "");
            templateContent = StringUtils.replace(templateContent, "#{parse}", "");
            templateContent = StringUtils.replace(templateContent, "#{include}", "");
        } while (!StringUtils.equals(templateContent, previousContent));

        // forbidden syntax section
        {
            // On a match the method returns this message in place of the template, so callers get
            // text, not an exception.
            if(templateContent.contains("getClass().forName(")
            || templateContent.contains(".getRuntime()") || templateContent.contains(".newInstance(")
            || templateContent.contains(".getDeclaredConstructor(")
            || templateContent.contains("getClass().forName(\"java.lang.Runtime\")")){
                return "Illegal instructions found in the template.";
            }
        }

        return templateContent;
    }

}
