package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FormulaRegEntryDef extends CalculatedRegEntryDef {

    /**
     * Maps the hashCode of a field-definition list to the cached result of requiresReCalculation.
     * The map is never cleared.
     */
    private Map<Integer, Boolean> hasOnlyRefsToLocalFields = new HashMap<Integer, Boolean>();

    private boolean noRecalculationOnView = false;

    public FormulaRegEntryDef(String name, String title, String description, String placeholder,
            boolean required, String css, String validation, String validationMessage,
            boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage,
                strictValidation, restrictions);
    }

    @Override
    public boolean isFormula() {
        return true;
    }

    /**
     * Check if possibly we need recalculation? (e.g., do not use values that were stored in DB)
     *
     * @return  true - we need recalc, thus we DO NOT use serialized value, false - we can depend on serialized value and do not need recalc.
     */
    public boolean requiresReCalculation(List<RegEntryDef> fieldDefs) {
        // Skips all caching and analysis whenever the flag is set, so the stored value is always
        // trusted on view and the formula is evaluated only on save.
        if (noRecalculationOnView) { // must be run on save only
            return false;
        }

        if (hasRefsToNonConstFunctions(getExpression())) {

            return true;
        }

        // result is cached per list of field definitions

        int key = fieldDefs.hashCode();

        if (hasOnlyRefsToLocalFields.containsKey(key)) {
            return hasOnlyRefsToLocalFields.get(key);
        } else {
            boolean result = !ValueFinder.hasRefsToLocalOnlyFieldDefs(getExpression(), fieldDefs);

            hasOnlyRefsToLocalFields.put(key, result);

            return result;
        }
    }

    /**
     * This is a plain, case-sensitive substring match. For example, "now()" in lower case does not
     * count, and a literal "[now]" inside a string still forces recalculation.
     */
    private boolean hasRefsToNonConstFunctions(String expression) {
        return StringUtils.isNotBlank(expression) && (expression.contains("NOW()")
                || expression.contains("RANDOM()")
                || expression.contains("USER()") ||
                expression.contains("[entry._now]") ||
                expression.contains("[entry._today]") ||
                expression.contains("[now]"));
    }

    public void setNoRecalculationOnView(boolean noRecalculationOnView) {
        this.noRecalculationOnView = noRecalculationOnView;
    }
}
