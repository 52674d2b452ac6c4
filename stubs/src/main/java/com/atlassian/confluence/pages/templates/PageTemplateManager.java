// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.variables.StringVariable;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The page templates of the host, kept in memory. */
public class PageTemplateManager {
    private final Map<Long, PageTemplate> templates = new ConcurrentHashMap<>();

    public PageTemplate getPageTemplate(long id) {
        return templates.get(id);
    }

    public List<PageTemplate> getPageTemplates(Space space) {
        List<PageTemplate> result = new ArrayList<>();
        for (PageTemplate template : templates.values()) {
            if (template.getSpace() != null && template.getSpace().getKey().equals(space.getKey())) {
                result.add(template);
            }
        }
        return result;
    }

    public List<PageTemplate> getGlobalPageTemplates() {
        List<PageTemplate> result = new ArrayList<>();
        for (PageTemplate template : templates.values()) {
            if (template.getSpace() == null) {
                result.add(template);
            }
        }
        return result;
    }

    public void savePageTemplate(PageTemplate template) {
        if (template.getId() == 0) {
            template.setId(PageManager.nextId());
        }
        templates.put(template.getId(), template);
    }

    /**
     * Fills the template's variables: each at:var element named like a variable is replaced by
     * the variable's value, and so is each $name in the text.
     */
    public String insertVariables(PageTemplate template, List variables) {
        String content = template.getContent() == null ? "" : template.getContent();
        if (variables != null) {
            for (Object item : variables) {
                StringVariable variable = (StringVariable) item;
                String value = variable.getValue() == null ? "" : variable.getValue();
                content = content.replace("<at:var at:name=\"" + variable.getName() + "\" />", value)
                        .replace("<at:var at:name=\"" + variable.getName() + "\"/>", value)
                        .replace("$" + variable.getName(), value);
            }
        }
        return content;
    }
}
