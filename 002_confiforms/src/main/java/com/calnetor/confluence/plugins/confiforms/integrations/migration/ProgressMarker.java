package com.calnetor.confluence.plugins.confiforms.integrations.migration;

import java.util.Map;

/**
 * Receives the progress of a migration run (or of the pre-check report): steps done of a total,
 * per-page errors (by cloud page id) and a fatal error that aborts the run.
 */
public interface ProgressMarker {

    void onProgress(int current, int total);

    void onError(long pageId, String errorMessage);

    void onFatalError(String errorMessage);

    int getTotal();

    boolean hasErrors();

    /** The pages that failed, each with its error messages. */
    Map<Long, String> getErrorPageIds();

    /** The errors as the body of the progress report (JSON). */
    String getErrorReport();
}
