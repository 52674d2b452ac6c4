// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.macro.Macro;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** One macro found in storage format: name, parameters, body and macro id. */
public class MacroDefinition {
    private String name;
    private Map<String, String> parameters = new LinkedHashMap<>();
    private MacroBody body;
    private MacroId macroId;

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public MacroBody getBody() {
        return body;
    }

    public boolean hasBody() {
        return body != null;
    }

    public String getBodyText() {
        return body == null ? "" : body.getBodyText();
    }

    public Macro.BodyType getBodyType() {
        return body == null ? Macro.BodyType.NONE : body instanceof PlainTextMacroBody ? Macro.BodyType.PLAIN_TEXT : Macro.BodyType.RICH_TEXT;
    }

    public Streamable getStorageBodyStream() {
        return body == null ? writer -> { } : body.getStorageBodyStream();
    }

    public Optional<MacroId> getMacroIdentifier() {
        return Optional.ofNullable(macroId);
    }

    @Override
    public String toString() {
        return "MacroDefinition{name=" + name + ", parameters=" + parameters + ", macroId=" + macroId + "}";
    }

    public static class Builder {
        private final MacroDefinition definition = new MacroDefinition();

        public Builder withName(String name) {
            definition.name = name;
            return this;
        }

        public Builder withParameters(Map<String, String> parameters) {
            definition.parameters = parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parameters);
            return this;
        }

        public Builder withMacroBody(MacroBody body) {
            definition.body = body;
            return this;
        }

        public Builder withMacroIdentifier(MacroId macroId) {
            definition.macroId = macroId;
            return this;
        }

        public MacroDefinition build() {
            return definition;
        }
    }

    public void setBody(MacroBody body) {
        this.body = body;
    }
}
