package com.valdador.plugin.framework;

import com.valdador.plugin.framework.cluster.NodeId;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

/**
 * What the host application gives the plugin framework.
 */
public interface Host {

    /**
     * Things in versions the host provides, against which plugin requirements are checked.
     */
    Set<Reference> fulfilledRequirements();

    /**
     * Directory of the plugins installed with the host.
     */
    Optional<Path> bundledPluginsDirectory();

    boolean hasFeature(String feature);

    Optional<NodeId> nodeId();

}
