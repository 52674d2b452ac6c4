// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.core.task;

public interface Task {
    void execute() throws Exception;
}
