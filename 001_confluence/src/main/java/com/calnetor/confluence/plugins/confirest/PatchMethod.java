/*
 * Sends PATCH requests by reusing PostMethod's request body handling while reporting PATCH as the
 * method name.
 */
package com.calnetor.confluence.plugins.confirest;

import org.apache.commons.httpclient.methods.PostMethod;

public class PatchMethod extends PostMethod {

	public PatchMethod() {
	}

	public PatchMethod(String uri) {
		super(uri);
	}

	public String getName() {
		return "PATCH";
	}

}
