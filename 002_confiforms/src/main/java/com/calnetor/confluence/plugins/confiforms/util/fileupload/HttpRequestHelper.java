/*
 * Thin facade over a Struts2-backed multipart helper built from the servlet request. Each query
 * forwards the field name unchanged and returns that helper's result.
 */
package com.calnetor.confluence.plugins.confiforms.util.fileupload;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;

public class HttpRequestHelper {
	private final MultiPartRequestHelper multiPartRequestHelper;

	/**
	 * The helper is fixed here, so the request is inspected only once.
	 */
	public HttpRequestHelper(HttpServletRequest request) {
		this.multiPartRequestHelper = new Struts2MultiPartRequestHelper(request);
	}

	public boolean isMultiPart() {
		return this.multiPartRequestHelper.isMultiPart();
	}

    public String[] getFileNames(String fieldName) {
        return this.multiPartRequestHelper.getFileNames(fieldName);
    }

    public File[] getFiles(String fieldName) {
        return this.multiPartRequestHelper.getFiles(fieldName);
    }

	public String[] getContentTypes(String fieldName) {
		return this.multiPartRequestHelper.getContentTypes(fieldName);
	}
}
