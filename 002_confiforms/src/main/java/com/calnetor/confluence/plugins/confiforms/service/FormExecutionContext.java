/*
 * Immutable set of three execution flags, built only through create, whose equals and hashCode
 * compare all three flags, so two contexts with the same settings are interchangeable as map keys
 * or in comparisons.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import java.util.Objects;

public class FormExecutionContext {

	private final boolean disableReindex;

	private final boolean isDebug;

	private final boolean bypassAttachmentCreatePermission;

	private FormExecutionContext(boolean disableReindex, boolean isDebug, boolean bypassAttachmentCreatePermission) {
		super();
		this.disableReindex = disableReindex;
		this.isDebug = isDebug;
		this.bypassAttachmentCreatePermission = bypassAttachmentCreatePermission;
	}

	public static FormExecutionContext create(boolean disableReindex, boolean isDebug, boolean bypassAttachmentCreatePermission) {
		return new FormExecutionContext(disableReindex, isDebug, bypassAttachmentCreatePermission);
	}

	public boolean isDisableReindex() {
		return disableReindex;
	}

	public boolean isDebug() {
		return isDebug;
	}

	public boolean isBypassAttachmentCreatePermission() {
		return bypassAttachmentCreatePermission;
	}

	@Override
	public String toString() {
		return "FormExecutionContext{" +
				"disableReindex=" + disableReindex +
				", isDebug=" + isDebug +
				", bypassAttachmentCreatePermission=" + bypassAttachmentCreatePermission +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing getClass rather than using instanceof means an instance of a subclass never
		// equals a plain context.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		FormExecutionContext that = (FormExecutionContext) o;
		return disableReindex == that.disableReindex &&
				isDebug == that.isDebug &&
				bypassAttachmentCreatePermission == that.bypassAttachmentCreatePermission;
	}

	@Override
	public int hashCode() {
		return Objects.hash(disableReindex, isDebug, bypassAttachmentCreatePermission);
	}
}
