/*
 * Viewer for a multi-action button that can show several form fields. It is built from an existing
 * field viewer, but uses the button definition as its own def. Fields added with addField take
 * precedence in getFieldFor, which otherwise falls back to the parent lookup.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.model.types.ActionMultiButtonRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.List;

public class MultiFieldRegEntryViewer extends RegEntryViewer
{
    private List<ConfiFormField> fields = new ArrayList<>();

    public MultiFieldRegEntryViewer(RegEntryDef def, List<RegEntryDef> defs, ConfiFormField field, UserServiceContext userServiceContext)
    {
        super(def, defs, field, userServiceContext);
    }

    public static MultiFieldRegEntryViewer create(RegEntryViewer fieldViewer, ActionMultiButtonRegEntryDef buttonRegEntryDef)
    {
        return new MultiFieldRegEntryViewer(buttonRegEntryDef, fieldViewer.getDefs(), fieldViewer.getField(), fieldViewer.getUserServiceContext());
    }

    public void addField(ConfiFormField field)
    {
        fields.add(field);
    }

    @Override
    public boolean isNotRestrictedView(RegEntry entry) {
        // Checks restrictions against this viewer's own def, which create sets to the button
        // definition.
        return isNotRestrictedView(entry, def);
    }

    @Override
    ConfiFormField getFieldFor(RegEntryDef def)
    {
        // The first added field whose root name equals the definition name wins; later fields with
        // the same root name are ignored.
        for(ConfiFormField field : fields){
            if (field.extractRootName().equals(def.getName())){
                return field;
            }
        }

        return super.getFieldFor(def);
    }

}
