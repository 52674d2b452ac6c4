package com.calnetor.confluence.servlet;

import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/** The field choices of the forms' data export (the members its callers use). */
public class ConfiFormsDataExportServlet {

    /** Keeps only the fields named in the comma-separated list (a blank list keeps all). */
    public static void removeUnaskedFields(List<RegEntryDef> defs, String limitFields) {
        if (StringUtils.isNotBlank(limitFields)) {
            List<String> asked = Arrays.asList(GeneralUtils.splitWithTrim(limitFields, ","));
            defs.removeIf(def -> !asked.contains(def.getName()));
        }
    }

    /** The field names to export, from the comma-separated list (blank: none named, so all fields). */
    public static String[] getFieldNamesToExport(String fields, List<RegEntryDef> defs) {
        return StringUtils.isBlank(fields) ? new String[0] : GeneralUtils.splitWithTrim(fields, ",");
    }
}
