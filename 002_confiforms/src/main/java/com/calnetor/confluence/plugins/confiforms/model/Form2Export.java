package com.calnetor.confluence.plugins.confiforms.model;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * A form to export: its name and the page that stores it.
 */
public class Form2Export {
    private final String formName;
    private final AbstractPage page;

    public Form2Export(String formName, AbstractPage page) {
        this.formName = formName;
        this.page = page;
    }

    public AbstractPage getPage() {
        return page;
    }

    public String getFormName() {
        return formName;
    }
}
