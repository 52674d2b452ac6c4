// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.util.ProgressMeter;

/** A task the host runs in the background; its progress is read through getProgressMeter. */
public abstract class ConfluenceAbstractLongRunningTask implements Runnable {
    protected final ProgressMeter progress = new ProgressMeter();

    public final void run() {
        runInternal();
    }

    protected abstract void runInternal();

    public abstract String getName();

    public ProgressMeter getProgressMeter() {
        return progress;
    }
}
