package com.calnetor.confluence.plugins.confiforms.util.fileupload;

import java.io.File;

/** Reads the uploaded files of a multipart request, by field name. */
public interface MultiPartRequestHelper {
	boolean isMultiPart();

	String[] getFileNames(String fieldName);

	File[] getFiles(String fieldName);

	String[] getContentTypes(String fieldName);
}
