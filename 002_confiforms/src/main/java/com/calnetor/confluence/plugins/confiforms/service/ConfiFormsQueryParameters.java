/*
 * Parses a semicolon-separated parameter string of the form
 * formName:pageId;filter;field1|field2;viewType into a value object. The string is split into
 * parts, and an optional callback may rewrite the raw form name and page id. The page id must
 * parse to a positive long. With validation on, at least three parts are required and the view
 * type must be one of the supported names.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ConfiFormsQueryParameters {
    private static final String defaultViewType = "table";    
    /**
     * Matched exactly and case-sensitively, so "Card" is rejected.
     */
    private static final Set<String> supportedViewTypes = new LinkedHashSet<>(Arrays.asList("card", "list", defaultViewType));
    
    private final long contentObjectId;
    private final String formName;
    private String viewType = defaultViewType;
    private final String filter;
    private final Set<String> fieldNames;
    
    private ConfiFormsQueryParameters(long contentObjectId, String formName, String viewType, String filter, Set<String> fieldNames) {
        this.contentObjectId = contentObjectId;
        this.formName = formName;
        this.viewType = viewType;
        this.filter = filter;
        this.fieldNames = fieldNames;
    }
    
    /**
     * Uses full validation and no callback.
     */
    public static ConfiFormsQueryParameters create(final String parameters) {
        return create(parameters, true, null);
    }
    
    /**
     * Routes both callbacks into one method, for callers that treat form name and page id alike.
     */
    public static abstract class ApplyingContextParameter implements OnParameter {
        public abstract String onApplyingContextParameter(String p);
        
        @Override
        public String onFormNameParameter(String p) {
            return onApplyingContextParameter(p);
        }
        
        @Override
        public String onPageIdParameter(String p) {
            return onApplyingContextParameter(p);
        }
    }
    
    public static interface OnParameter {
        String onFormNameParameter(String p);
        String onPageIdParameter(String p);
    }
            
    /**
     * Example: "Orders:123;status:open;a|b;card" gives form "Orders", id 123, filter
     * "status:open", fields {a, b} and view "card".
     */
    public static ConfiFormsQueryParameters create(final String parameters, final boolean withValidation, final OnParameter onParameterCallback) {
        if(StringUtils.isBlank(parameters)) {
            throw new IllegalArgumentException("Parameters cannot be null for queryAndRender/queryAndSet functions");
        }
        
        final String[] params = parameters.split(";");
        // Without validation, one or two parts are accepted, and missing filter and field parts
        // become empty strings.
        if(params.length < 3 && withValidation) {
            throw new IllegalArgumentException("Parameters must be given in a format: formName:pageId;filter;field1|field2|field3;viewType");
        }
        
        final String formNameAndPageIdParam = params[0];
        final String[] formNameAndPageId = formNameAndPageIdParam.split(":");
        // "Orders" alone or "a:b:c" fail here.
        if(formNameAndPageId.length != 2) {
            throw new IllegalArgumentException("Form and page id are given in a wrong format. Expected formName:pageId");
        }
        
        String formName = formNameAndPageId[0];
        // The callbacks run before parsing, so they can replace the raw text that becomes the id.
        if(onParameterCallback != null) {
            formName = onParameterCallback.onFormNameParameter(formName);
        }
        
        String pageIdStr = formNameAndPageId[1];
        if(onParameterCallback != null) {
            pageIdStr = onParameterCallback.onPageIdParameter(pageIdStr);
        }
        
        // Non-numeric text yields the default 0, so it is rejected below along with negative ids.
        final long contentId = NumberUtils.toLong(pageIdStr, 0);
        
        if(contentId <= 0) {
            throw new IllegalArgumentException("Page id is given in a wrong format");
        }
         
        final String filter = params.length > 1 ? params[1] : "";
        final String fields = params.length > 2 ? params[2] : "";
        String viewType = params.length > 3 ? params[3] : "";      
        
        // Without validation the view type is kept as given, possibly empty or unsupported.
        if(withValidation) {
            if(StringUtils.isBlank(viewType)) {
                viewType = defaultViewType;
            }
            
            viewType = viewType.replace(";", "");            
            if(!supportedViewTypes.contains(viewType)) {
                throw new IllegalArgumentException("Unsupported view type: '" + viewType +"'. Supported types are table, list and card");
            }
        }
        
        // Field names are split on "|" and de-duplicated in order. An empty field part yields a
        // set holding one empty string.
        return new ConfiFormsQueryParameters(contentId, formName, viewType, filter, new LinkedHashSet<>(Arrays.asList(fields.split("\\|"))));
    }
    
    public long getContentObjectId() {
        return contentObjectId;
    }
    
    public String getFormName() {
        return formName;
    }
    
    public String getViewType() {
        return viewType;
    }
    
    public String getFilter() {
        return filter;
    }
    
    public Set<String> getFieldNames() {
        return fieldNames;
    }
	
}
