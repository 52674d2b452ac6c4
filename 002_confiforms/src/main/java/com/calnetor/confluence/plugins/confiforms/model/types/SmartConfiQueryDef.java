/*
 * Lists records of another form and ignores the field's own value. findEntries gathers the
 * records, and asReadOnlyHtml maps each record id to a label from getValues. The inherited
 * renderRows then draws the labels. Records come from presetValues when a caller handed some in;
 * otherwise they are read from the page and form named by getSmartDefRef through a request-cached
 * storage manager. A non-blank filter is applied through FilterMatcher, and any failure is logged
 * and gives no rows.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.Page;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.service.RequestCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Shows the records of another form that match the filter (all when it is blank), labelled by the
 * referenced fields and drawn as SmartMultiRowEntryDef draws rows. It holds no value of its own.
 */
public class SmartConfiQueryDef extends SmartMultiRowEntryDef implements SmartClassifierDefType {

    private String filter;
    /**
     * Null means the records are read from the referenced page. An empty preset list gives no rows
     * and no lookup.
     */
    private List<RegEntry> presetEntries;

    public SmartConfiQueryDef(String name, String title, String description, String placeholder, boolean required, String css,
                              String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // The editable output is the same as the read-only one, since there is nothing to edit.
        return asReadOnlyHtml(value, css, false);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        List<String> labels = new ArrayList<>();
        for (RegEntry entry : findEntries()) {
            String label = getValues().get(entry.getId());
            // A record with no entry in getValues is shown by its id. For example, id "42" with no
            // label renders as "42".
            labels.add(label == null ? entry.getId() : label);
        }
        return renderRows(labels, css);
    }

    /** The preset records, else the referenced form's records; those matching the filter. */
    private List<RegEntry> findEntries() {
        try {
            RegEntryValueReference ref = getSmartDefRef();
            // With preset records the page is never read, so the page id is not parsed. A
            // non-numeric id makes Long.parseLong throw, which lands in the catch below.
            Page page = presetEntries != null ? null : userServiceContext.getPageManager().getPage(Long.parseLong(ref.getPageId()));
            List<RegEntry> entries = presetEntries != null ? presetEntries
                    : new RequestCacheableStorageManager(userServiceContext.getStorageManager()).findAll(page, ref.getFormName()).getEntries();
            if (StringUtils.isBlank(filter)) {
                return entries;
            }
            List<RegEntryDef> defs = new ArrayList<>();
            // Preset records have no page here, so the filter is matched with an empty list of
            // field definitions.
            if (page != null) {
                defs.addAll(MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), ref.getFormName(), page.getBodyAsString(), userServiceContext));
            }
            // The matcher gets its own copy of the list, not the preset or stored list itself.
            return new FilterMatcher(defs, userServiceContext).matches(new ArrayList<>(entries), filter);
        } catch (Exception e) {
            // Any exception, including a parse error or a missing page, gives an empty list, which
            // renderRows turns into "".
            ConfiLogger.logWarn("Could not query the records for the field " + name, e);
            return new ArrayList<>();
        }
    }

    @Override
    public void presetValues(List<RegEntry> entries) {
        this.presetEntries = entries;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_SMART_CONFI_QUERY;
    }
}
