/*
 * Reads uploaded-file data from a Struts2 multipart request. The constructor unwraps the servlet
 * request once. Each query then checks whether the unwrapped request is a MultiPartRequestWrapper
 * and returns an empty array when it is not.
 */
package com.calnetor.confluence.plugins.confiforms.util.fileupload;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils2.PropertyUtils;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.dispatcher.multipart.UploadedFile;

public class Struts2MultiPartRequestHelper implements MultiPartRequestHelper {
	private final HttpServletRequest request;

	public Struts2MultiPartRequestHelper(HttpServletRequest request) {
		HttpServletRequest extractedRequest = request;
		try {
            if (request != null) {
                // Reads the wrapped request through its "request" bean property. If the property
                // is missing or reading it fails, the original request is kept.
                extractedRequest = (HttpServletRequest) PropertyUtils.getProperty(request, "request");
            }
		} catch (Throwable ignore) {
			// nothing to do
		}
		this.request = extractedRequest;
	}

	@Override
	public boolean isMultiPart() {
		return this.request instanceof MultiPartRequestWrapper;
	}

    @Override
    public String[] getFileNames(String fieldName) {
        if (isMultiPart()) {
            return ((MultiPartRequestWrapper) this.request).getFileNames(fieldName);
        }
        return new String[0];
    }

    @Override
    public File[] getFiles(String fieldName) {
        if (isMultiPart()) {
			UploadedFile[] files = ((MultiPartRequestWrapper) this.request).getFiles(fieldName);
            // A null file array yields an empty array. Uploads that are null or lack content are
            // skipped, and each remaining one becomes a File at its absolute path.
            if (files != null) {
                List<File> localFiles = new ArrayList<File>();
                for (UploadedFile file: files) {
                    if (file != null && file.getContent() != null) {
                        localFiles.add(new File(file.getAbsolutePath()));
                    }
                }
                return localFiles.toArray(new File[0]);
            }
        }
        return new File[0];
    }

	@Override
	public String[] getContentTypes(final String fieldName) {
        if (isMultiPart()) {
			return ((MultiPartRequestWrapper) this.request).getContentTypes(fieldName);
		}
		return new String[0];
	}
}
