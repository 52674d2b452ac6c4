/*
 * Holds CSV import settings for a form on top of the form-name listing it inherits. Defaults are a
 * comma delimiter, a double-quote quote character, UTF-8 encoding and zero skipped rows; `execute`
 * is inherited unchanged.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.tools;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ImportFormAction extends CommonToolsFormAction {

	public static final String DEFAULT_ENCODING = "UTF-8";
	private String delimiter = ",";
	private String quoteChar = "\"";
	private String encoding = DEFAULT_ENCODING;
	/**
	 * Null until set from the request; no default is given.
	 */
	private String mappingFields;
	private String additionalContext;
	/**
	 * Plain int, so the request value must parse as a number.
	 */
	private int skipRows = 0;

	public String getDelimiter() {
		return delimiter;
	}

	public String getQuoteChar() {
		return quoteChar;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getMappingFields() {
		return mappingFields;
	}

	@StrutsParameter
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	@StrutsParameter
	public void setQuoteChar(String quoteChar) {
		this.quoteChar = quoteChar;
	}

	@StrutsParameter
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@StrutsParameter
	public void setMappingFields(String mappingFields) {
		this.mappingFields = mappingFields;
	}

	public String getAdditionalContext() {
		return additionalContext;
	}

	@StrutsParameter
	public void setAdditionalContext(String additionalContext) {
		this.additionalContext = additionalContext;
	}

	public int getSkipRows() {
		return skipRows;
	}

	@StrutsParameter
	public void setSkipRows(int skipRows) {
		this.skipRows = skipRows;
	}
}
