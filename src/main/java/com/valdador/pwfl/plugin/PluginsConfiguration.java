/*
 * Describes the running host to the plugin framework. It reports the requirement the host fulfils,
 * where bundled plugins are kept, which experimental features are enabled, and this node's cluster
 * id. Lombok generates an autowired constructor for the private final homeDirectory and
 * experimental fields.
 */
package com.valdador.pwfl.plugin;

import com.valdador.plugin.framework.Host;
import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.Version;
import com.valdador.plugin.framework.cluster.NodeId;
import com.valdador.pwfl.SystemVersion;
import com.valdador.pwfl.config.Environment;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.experimental.Experimental;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
class PluginsConfiguration implements Host {

    private static final String PLUSWORKFLOW = "plusworkflow";
    HomeDirectory homeDirectory;
    Experimental experimental;

    @Override
    public Set<Reference> fulfilledRequirements() {
        // A single reference named "plusworkflow" is advertised, carrying the parsed system
        // version, so plugins that require that name can be checked against it.
        return Collections.singleton(Reference.of(PLUSWORKFLOW, Version.parse(SystemVersion.getVersion())));
    }

    @Override
    public Optional<Path> bundledPluginsDirectory() {
        // Always present: bundled plugins are read from config/plugins under the home directory.
        return Optional.of(homeDirectory.getLocation().resolve("config/plugins"));
    }

    @Override
    public boolean hasFeature(String feature) {
        return experimental.hasFeature(feature);
    }

    @Override
    public Optional<NodeId> nodeId() {
        // Empty when the environment supplies no node id.
        return Environment.findNodeId().map(NodeId::new);
    }
}
