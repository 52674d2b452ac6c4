// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.labels;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The labels used in each space and by each user, in memory. */
public class LabelManager {
    private final Map<String, Set<Label>> spaceLabels = new ConcurrentHashMap<>();
    private final Map<String, Set<Label>> userLabels = new ConcurrentHashMap<>();

    /** Records a label that a user put on content of a space. */
    public void addLabel(String spaceKey, String userName, String labelName) {
        Label label = new Label(labelName);
        if (spaceKey != null) {
            spaceLabels.computeIfAbsent(spaceKey, k -> new LinkedHashSet<>()).add(label);
        }
        if (userName != null) {
            userLabels.computeIfAbsent(userName, k -> new LinkedHashSet<>()).add(label);
        }
    }

    public List<Label> getLabelsInSpace(String spaceKey) {
        return new ArrayList<>(spaceLabels.getOrDefault(spaceKey, new LinkedHashSet<>()));
    }

    public List<Label> getUsersLabels(String userName) {
        return new ArrayList<>(userLabels.getOrDefault(userName, new LinkedHashSet<>()));
    }

    private final Map<Object, Set<Label>> contentLabels = new ConcurrentHashMap<>();

    /** Puts the label on the content (a page, blog post or attachment). */
    public void addLabel(Object content, Label label) {
        contentLabels.computeIfAbsent(content, k -> new LinkedHashSet<>()).add(label);
    }

    public void removeLabel(Object content, Label label) {
        contentLabels.getOrDefault(content, new LinkedHashSet<>()).remove(label);
    }

    /** The host's side: the labels on the content. */
    public List<Label> getLabels(Object content) {
        return new ArrayList<>(contentLabels.getOrDefault(content, new LinkedHashSet<>()));
    }
}
