// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package host;

import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.model.Task;
import com.atlassian.mywork.service.NotificationService;
import com.atlassian.mywork.service.TaskService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/** The host's workbox: each user's notifications and tasks, in memory. */
public class Workbox implements NotificationService, TaskService {
    private final Map<String, List<Notification>> notifications = new ConcurrentHashMap<>();
    private final Map<String, List<Task>> tasks = new ConcurrentHashMap<>();

    @Override
    public Future<Notification> createOrUpdate(String username, Notification notification) {
        // This stub always appends, so repeated calls for the same notification store duplicates;
        // unlike the real service, it never updates an entry that is already stored.
        notifications.computeIfAbsent(username, u -> new ArrayList<>()).add(notification);
        return CompletableFuture.completedFuture(notification);
    }

    @Override
    public Future<Task> createOrUpdate(String username, Task task) {
        tasks.computeIfAbsent(username, u -> new ArrayList<>()).add(task);
        return CompletableFuture.completedFuture(task);
    }

    public List<Notification> getNotifications(String username) {
        return notifications.getOrDefault(username, new ArrayList<>());
    }

    public List<Task> getTasks(String username) {
        return tasks.getOrDefault(username, new ArrayList<>());
    }
}
