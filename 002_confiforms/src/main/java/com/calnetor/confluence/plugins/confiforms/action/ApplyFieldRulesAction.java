package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;

/** Applies the field rules of a form to its fields (the parts the form core uses). */
public class ApplyFieldRulesAction extends BaseAction {
    /** The scripts that set up the field rules of the fields in the velocity context. */
    public static final String TEMPLATE_FIELDS_INITIALIZER = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/fields-initializer.vm";
    /** The messages (errors, notes) kept in the user's session. */
    public static final String TEMPLATE_MESSAGES = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/messages.vm";

    /**
     * Narrows the options of the field to those the filter matches ("[entry.x]" refs are taken from
     * the entry): for a field with values from another form, the entries of that form the filter
     * matches; else the options, matched on their "value" and "label".
     */
    public static RegEntryDef applyFilter(RegEntryDef def, UserServiceContext userServiceContext, String filter, String fieldName, ConversionContext conversionContext,
                                          PageManager pageManager, RegEntry entry, List<RegEntryDef> defs) {
        String resolved = ValueFinder.applyContextDataVars(filter, ValueFinder.createCopyWithContext(entry, userServiceContext), AuthenticatedUserThreadLocal.get(),
                defs, false, true, userServiceContext);
        Set<String> keep = new HashSet<>();
        if (def.isSmartDef()) {
            RegEntryValueReference ref = def.getSmartDefRef();
            ContentEntityObject page = NumberUtils.isDigits(ref.getPageId()) ? pageManager.getAbstractPage(Long.parseLong(ref.getPageId())) : conversionContext.getEntity();
            if (page == null) {
                return def;
            }
            List<RegEntryDef> formDefs = page instanceof AbstractPage
                    ? MacroUtils.findFieldDefs(conversionContext, ref.getFormName(), ((AbstractPage) page).getBodyAsString(), userServiceContext, true) : new ArrayList<>();
            for (RegEntry found : userServiceContext.getStorageManager().filter(page, ref.getFormName(), formDefs, resolved, userServiceContext)) {
                keep.add(found.getId());
            }
        } else {
            List<RegEntry> options = new ArrayList<>();
            for (Map.Entry<String, String> value : def.getValues().entrySet()) {
                RegEntry option = RegEntry.createFromKeyValue("value", value.getKey());
                option.addFieldValue("label", value.getValue());
                option.setId(value.getKey());
                options.add(option);
            }
            List<RegEntryDef> optionDefs = new ArrayList<>(Arrays.asList(TextRegEntryDef.create("value").setUserServiceContext(userServiceContext),
                    TextRegEntryDef.create("label").setUserServiceContext(userServiceContext)));
            for (RegEntry option : new FilterMatcher(optionDefs, userServiceContext).matches(options, resolved)) {
                keep.add(option.getId());
            }
        }
        def.removeValuesNotInGivenSet(keep);
        return def;
    }
}
