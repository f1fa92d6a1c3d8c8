/*
 * Holds every registered document view actions definition. Plugin modules and the system generator
 * add to it, and readers fetch either all definitions or only those from one source.
 */
package com.valdador.pwfl.workflow.form.documentview.actions;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class DocumentViewActionsRegistry {

    /**
     * Thread-safe copy-on-write list; registration order is kept and duplicates are allowed.
     */
    private final List<DocumentViewActionsDefinition> actions = new CopyOnWriteArrayList<>();

    void register(DocumentViewActionsDefinition definition) {
        this.actions.add(definition);
    }

    void unregister(final String pluginId) {
        // Removes all entries whose source equals the given key, so a plugin that registered twice
        // loses both entries.
        this.actions.removeIf(actionsDefinition -> actionsDefinition.getDefinitionSource().equals(pluginId));
    }

    public List<DocumentViewActionsDefinition> getAllDefinitions() {
        return this.actions;
    }

    /**
     * Matches sources exactly and case-sensitively into a new list, e.g. "system" selects the
     * definitions created with the one-argument constructor.
     */
    public List<DocumentViewActionsDefinition> getDefinitionsForButtonSource(String buttonSource) {
        return this.actions.stream().filter(action -> action.getDefinitionSource().equals(buttonSource)).collect(Collectors.toList());
    }
}
