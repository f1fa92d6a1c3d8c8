package com.valdador.plugin.framework.config;

import com.valdador.plugin.framework.util.XmlUtils;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import jakarta.servlet.ServletContext;

import org.springframework.core.io.Resource;
import org.w3c.dom.Element;

/**
 * Reads the plugin framework settings file (root element "plugin-framework"). Its element
 * "plugins-directory" names the plugins directory inside the web application, used when no home
 * directory is set (legacy layout).
 */
public class FrameworkConfigurationParser {

    private final Resource resource;

    public FrameworkConfigurationParser(Resource resource) {
        this.resource = resource;
    }

    /**
     * Legacy layout: plugins and their working files in the web application's plugins directory.
     */
    public FrameworkConfiguration read(ServletContext servletContext) throws Exception {
        String path = servletContext.getRealPath(readPluginsDirectory());
        if (path == null) {
            throw new InvalidPluginException("The web application is not unpacked; no plugins directory for " + readPluginsDirectory());
        }
        File directory = new File(path);
        return new FrameworkConfiguration(directory, directory);
    }

    /**
     * Plugins and their working files in the given directory (under the home directory).
     */
    public FrameworkConfiguration read(File pluginsDirectory) throws Exception {
        readDocument();
        return new FrameworkConfiguration(pluginsDirectory, pluginsDirectory);
    }

    private String readPluginsDirectory() throws Exception {
        List<Element> elements = XmlUtils.getChildElements("plugins-directory", readDocument());
        if (elements.isEmpty() || elements.get(0).getTextContent().isBlank()) {
            throw new InvalidPluginException(resource.getDescription() + " names no plugins-directory");
        }
        return elements.get(0).getTextContent().trim();
    }

    private Element readDocument() throws Exception {
        try (InputStream in = resource.getInputStream()) {
            Element root = XmlUtils.createSecureDocumentBuilderFactory().newDocumentBuilder().parse(in).getDocumentElement();
            if (!"plugin-framework".equals(root.getTagName())) {
                throw new InvalidPluginException(resource.getDescription() + ": root element must be plugin-framework");
            }
            return root;
        }
    }
}
