/*
 * Immutable pair of form height and width built through the static create factory; a value of zero
 * or below counts as unset, so callers can test each dimension, or either of them, before applying
 * it.
 */
package com.calnetor.confluence.plugins.confiforms.util;

public class ConfiFormDimensions {
    private final int formHeight;
    private final int formWidth;
    
    private ConfiFormDimensions(int formHeight, int formWidth) {
        this.formHeight = formHeight;
        this.formWidth = formWidth;
    }
    
    public static ConfiFormDimensions create(int formHeight, int formWidth) {
        return new ConfiFormDimensions(formHeight, formWidth);
    }

    public int getFormHeight() {
        return formHeight;
    }

    public int getFormWidth() {
        return formWidth;
    }

    @Override
    public String toString() {
        return "ConfiFormDimensions{" +
                "formHeight=" + formHeight +
                ", formWidth=" + formWidth +
                '}';
    }

    /**
     * True when either dimension is positive; for example, height 0 and width 400 counts as set,
     * while -1 and 0 does not.
     */
    public boolean isSet() {
        return formHeight > 0 || formWidth > 0;
    }
    
    public boolean hasWidth() {
        return formWidth > 0;
    }

    public boolean hasHeight() {
        return formHeight > 0;
    }
}
