/*
 * Shared timeout and batch-size constants for the parallel load, render and filter helpers, which
 * implement this interface to use them unqualified, plus the renderer and render-callback
 * contracts.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.List;

public interface AsyncProcessHelper {
    long PROCESS_TIMEOUT_SECONDS = 110;
    int ROWS_PER_PARALLEL_RENDER = 400;
    int ROWS_PER_PARALLEL_RENDER_LIST = 150;
    int ROWS_PER_PARALLEL_FILTER = 1000;
    int ROWS_PER_PARALLEL_LOADER = 1000;

    interface RegEntryRenderer {
        List<String> renderRows(List<RegEntry> rows);
    }

    interface RenderResultCallback {
        void result(List<String> rows);
    }
}
