// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.migration.app.gateway;

import com.atlassian.migration.app.ConfluenceSpaceContainerV1;
import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.ContainerV1;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.listener.DiscoverableListener;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cloud-migration gateway, in memory: per transfer, the containers (spaces) included, the id
 * mappings by namespace ("identity:user", "confluence:page", ...) and the app data the app uploads.
 */
public class AppCloudMigrationGateway {
    private final Map<String, List<ContainerV1>> containers = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> mappings = new ConcurrentHashMap<>();
    private final Map<String, ByteArrayOutputStream> appData = new ConcurrentHashMap<>();

    public PaginatedContainers getPaginatedContainers(String transferId, ContainerType type, int pageSize) {
        List<ContainerV1> ofType = new ArrayList<>();
        for (ContainerV1 container : containers.getOrDefault(transferId, new ArrayList<>())) {
            if (container.getType() == type) {
                ofType.add(container);
            }
        }
        return new PaginatedContainers(ofType, pageSize);
    }

    public PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize) {
        return new PaginatedMapping(mappings.getOrDefault(transferId + "/" + namespace, new LinkedHashMap<>()), pageSize);
    }

    /** A new stream for the app data of that label; it replaces earlier data of the same label. */
    public ByteArrayOutputStream createAppData(String transferId, String label) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        appData.put(transferId + "/" + label, out);
        return out;
    }

    /** The host's side: adds a container to the transfer. */
    public void addContainer(String transferId, ContainerV1 container) {
        containers.computeIfAbsent(transferId, t -> new ArrayList<>()).add(container);
    }

    /** The host's side: maps a server id to a cloud id in the namespace. */
    public void addMapping(String transferId, String namespace, String serverId, String cloudId) {
        mappings.computeIfAbsent(transferId + "/" + namespace, n -> new LinkedHashMap<>()).put(serverId, cloudId);
    }

    /** The host's side: the app data uploaded under that label (UTF-8), or null. */
    public String getAppData(String transferId, String label) {
        ByteArrayOutputStream out = appData.get(transferId + "/" + label);
        return out == null ? null : new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The host's side: starts an app migration of the space, a new transfer with the space as its
     * container and its pages mapped (server id to cloud id), handed to each listener; gives the
     * transfer id.
     */
    public String startAppMigration(String spaceKey, Map<String, String> pageMappings, List<DiscoverableListener> listeners) {
        String transferId = UUID.randomUUID().toString();
        addContainer(transferId, new ConfluenceSpaceContainerV1(spaceKey));
        pageMappings.forEach((serverId, cloudId) -> addMapping(transferId, "confluence:page", serverId, cloudId));
        for (DiscoverableListener listener : listeners) {
            listener.onStartAppMigration(this, transferId, new MigrationDetailsV1(transferId, "Space " + spaceKey, null));
        }
        return transferId;
    }
}
