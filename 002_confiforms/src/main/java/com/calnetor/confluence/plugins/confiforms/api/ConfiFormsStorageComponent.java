/*
 * Declares read operations and a single-field update on stored form records, each scoped to a
 * content object and a form name.
 */
package com.calnetor.confluence.plugins.confiforms.api;

import com.atlassian.confluence.core.ContentEntityObject;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.List;

public interface ConfiFormsStorageComponent {

    RegEntry findById(ContentEntityObject contentEntityObject, String form, String id);

    String findFieldValueById(ContentEntityObject contentEntityObject, String form, String id, String field);

    List<RegEntry> findByAll(ContentEntityObject contentEntityObject, String form);

    List<RegEntry> findRecordsByCurrentUser(ContentEntityObject contentEntityObject, String form);

    List<RegEntry> findRecordsByUser(ContentEntityObject contentEntityObject, String form, String username);

    /**
     * Sets one field to a value; it is declared to throw Exception, so callers must handle a
     * checked failure.
     */
    void updateField(ContentEntityObject contentEntityObject, String form, String id, String field, String value) throws Exception;

}
