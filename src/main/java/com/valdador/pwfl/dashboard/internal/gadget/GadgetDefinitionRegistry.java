/*
 * Holds the gadget definitions available to dashboards in a copy-on-write list, so reads can
 * iterate while plugins register and unregister. Plugin gadgets go in through register. System
 * gadgets go in through registerSystemGadget, which first removes any entry with the same key so
 * that the system gadget replaces it.
 */
package com.valdador.pwfl.dashboard.internal.gadget;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class GadgetDefinitionRegistry {

    private final List<GadgetDefinition> gadgetDefinitions = new CopyOnWriteArrayList<>();

    /**
     * Nothing stops duplicates here: a second definition with the same key is appended, and
     * getByGadgetKey keeps returning the earlier one.
     */
    void register(final GadgetDefinition gadgetDefinition) {
        gadgetDefinitions.add(gadgetDefinition);
    }

    void registerSystemGadget(final GadgetDefinition gadgetDefinition) {
        if (getByGadgetKey(gadgetDefinition.getKey()).isPresent()) {
            unregister(gadgetDefinition.getKey());
            log.info("Gadżet z wtyczki został nadpisany przez gadżet systemowy. Id gadżetu: " + gadgetDefinition.getKey());
        }
        register(gadgetDefinition);
    }

    void unregister(final String gadgetKey) {
        // Removes every entry whose key equals gadgetKey, compared case-sensitively.
        gadgetDefinitions.removeIf(gadgetDefinition -> gadgetDefinition.getKey().equals(gadgetKey));
    }

    public List<GadgetDefinition> getAll() {
        // Returns a snapshot copy, so changes to the returned list do not reach the registry.
        return new LinkedList<>(gadgetDefinitions);
    }

    public Optional<GadgetDefinition> getByGadgetKey(String gadgetKey) {
        // The first match in registration order wins; the result is empty when no key matches.
        return gadgetDefinitions.stream()
                .filter(gadgetDefinition -> gadgetDefinition.getKey().equals(gadgetKey))
                .findFirst();
    }
}
