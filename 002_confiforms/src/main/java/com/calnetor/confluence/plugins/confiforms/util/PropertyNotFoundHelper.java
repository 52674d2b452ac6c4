package com.calnetor.confluence.plugins.confiforms.util;

/**
 * Gives the value of a property that the object itself does not have (a function applied to it,
 * such as "upperCase"), for ValueLookupHelper.
 */
public interface PropertyNotFoundHelper {
    Object lookupPropertyValue(Object object, String propertyName);
}
