// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.core.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Named task queues, kept in memory; flush runs the queued tasks in order. */
public class MultiQueueTaskManager {
    private final Map<String, List<Task>> queues = new ConcurrentHashMap<>();

    public void addTask(String queueName, Task task) {
        queues.computeIfAbsent(queueName, q -> new ArrayList<>()).add(task);
    }

    public List<Task> getTasks(String queueName) {
        return queues.getOrDefault(queueName, new ArrayList<>());
    }

    public void flush(String queueName) {
        List<Task> tasks = queues.remove(queueName);
        if (tasks == null) {
            return;
        }
        for (Task task : tasks) {
            try {
                task.execute();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
