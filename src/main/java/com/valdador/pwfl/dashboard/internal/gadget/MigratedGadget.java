/*
 * Lists the gadget keys that GadgetModule builds from plugins but leaves out of the registry.
 */
package com.valdador.pwfl.dashboard.internal.gadget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Klucze gadżetów, których definicje dodane przez wtyczki nie są rejestrowane.
 */
@Component
public class MigratedGadget {

    private final List<String> migratedGadgets = new ArrayList<>(
            Arrays.asList("com.valdador.plugin-favourites:favourites-gadget",
                    "com.valdador.plugin-favourites:tile-gadget",
                    "com.valdador.plugin-plusworkflow-gadgets:fast-view")
    );

    public boolean contains(String gadgetKey) {
        // The comparison ignores case, so "COM.VALDADOR.PLUGIN-FAVOURITES:TILE-GADGET" matches. A
        // null key never matches.
        return migratedGadgets.stream().anyMatch(gadget -> gadget.equalsIgnoreCase(gadgetKey));
    }
}
