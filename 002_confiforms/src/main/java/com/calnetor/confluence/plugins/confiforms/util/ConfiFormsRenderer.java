/*
 * Declares three numeric constants and two single-method interfaces, one mapping RegEntry rows to
 * strings and one receiving a list of strings.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.List;

public interface ConfiFormsRenderer {
    /**
     * Interface fields are implicitly public static final, so implementers share these values as
     * compile-time constants.
     */
    long RENDER_TIMEOUT_SECONDS = 60;
    int ROWS_PER_PARALLEL_RENDER = 200;
    int ROWS_PER_PARALLEL_LOADER = 500;

    interface RenderResultCallback {
        void result(List<String> rows);
    }

    interface RegEntryRenderer {
        List<String> renderRows(List<RegEntry> rows);
    }
}
