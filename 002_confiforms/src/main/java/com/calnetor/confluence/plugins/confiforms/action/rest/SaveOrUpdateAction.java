package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.calnetor.confluence.plugins.confiforms.action.SaveAction;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;

/** Creates or updates a record for the REST service (the record's id in "entryId" updates it). */
public class SaveOrUpdateAction extends SaveAction {

    /** The event of the last save (null when nothing was saved). */
    public IFTTTEvent getLastSavedEvent() {
        return savedEvent;
    }
}
