/*
 * Registers every translator at application startup. It first initialises the default user locale.
 * It then finds each translator definition XML file on the classpath, drops duplicate hits and
 * parses and validates each file. For every bundle it finds, it registers a GuiTranslator backed
 * by a PropertiesTranslator, and it adds one server-scoped custom translator last. Fields are
 * injected, so startup relies on the three collaborators being set before it runs.
 */
package com.valdador.pwfl.translation;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valdador.pwfl.core.PlusworkflowStartupHookAdapter;
import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.translation.parser.TranslatorBundleNode;
import com.valdador.pwfl.translation.parser.TranslatorNode;
import com.valdador.pwfl.translation.parser.TranslatorParser;
import com.valdador.pwfl.translation.support.I18NCustomTranslator;
import com.valdador.pwfl.web.support.UserLocaleResolver;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.Assert;

@Hook
public class TranslatorsRegistration extends PlusworkflowStartupHookAdapter implements Ordered {

    private static final Logger log = LoggerFactory.getLogger(TranslatorsRegistration.class);
    private static final String TRANSLATORS_FILE = "plusworkflow-translators.xml";

    @Autowired
    private ResourcePatternResolver resourcePatternResolver;
    @Autowired
    private TranslatorRegistry translatorRegistry;
    @Autowired
    private UserLocaleResolver userLocaleResolver;

    @Override
    public int getOrder() {
        // Integer.MIN_VALUE is the highest precedence under Spring's Ordered contract, so this
        // hook sorts ahead of any hook with a larger order value.
        return Integer.MIN_VALUE;
    }

    @Override
    public void startup() {
        try {
            userLocaleResolver.initDefaultLocale();
            registerMessageSourceTranslators();
            // Registered only after the file-based translators, under the fixed name
            // "custom-messages" with SERVER scope.
            translatorRegistry.register("custom-messages", new I18NCustomTranslator(), TranslatorScope.SERVER);
        } catch (IOException e) {
            // Only IOException from lookup, URL resolution or parsing lands here; the validation
            // failures raised by Assert are IllegalArgumentException and propagate unwrapped.
            throw new IllegalStateException("Could not resolve any resources from classpath [" + TRANSLATORS_FILE + "]",
                    e);
        }

    }

    private void registerMessageSourceTranslators() throws IOException {
        List<TranslatorNode> translators = getTranslators();
        for (TranslatorNode translator : translators) {
            registerTranslator(translator);
        }
    }

    /**
     * Runs once per bundle, always under the node's own name, so a node with two bundles calls
     * register twice with the same name.
     */
    private void registerTranslator(TranslatorNode node) {
        for (TranslatorBundleNode bundle : node.getBundles()) {
            String name = node.getName();

            // Each bundle gets its own properties translator, with the bundle's location as
            // basename and its encoding and package list.
            PropertiesTranslator translator = new PropertiesTranslator();
            translator.setBasenames(bundle.getLocation());
            translator.setDefaultEncoding(bundle.getEncoding());
            for (String packageName : bundle.getPackages()) {
                translator.addTranslatedPackage(packageName);
            }
            GuiTranslator guiTranslator = new GuiTranslator(name, bundle.getTranslatorScope());
            // The properties translator is set as the parent of the GuiTranslator, and the
            // GuiTranslator is what gets registered under the bundle's scope.
            guiTranslator.setParent(translator);
            translatorRegistry.register(name, guiTranslator, bundle.getTranslatorScope());
        }
    }

    private List<TranslatorNode> getTranslators() throws IOException {
        TranslatorParser parser = new TranslatorParser();
        List<TranslatorNode> translators = Lists.newArrayList();
        Set<Resource> resources = Sets.newHashSet();

        List<Resource> tempResources = new LinkedList<Resource>();
        // The first pattern matches the file at a classpath root, and the second also matches it
        // in any subdirectory, so one file can be returned by both.
        Collections.addAll(tempResources, resourcePatternResolver.getResources("classpath*:" + TRANSLATORS_FILE));
        Collections.addAll(tempResources, resourcePatternResolver.getResources("classpath*:**/" + TRANSLATORS_FILE));

        // here we prevent from searching inside the same jar twice
        for (Resource resource : tempResources) {
            // UrlResource compares by URL, so a file reached by both patterns becomes one entry in
            // the set. For example, two hits on the same jar entry give one parse instead of two.
            Resource urlResource = new UrlResource(resource.getURL());
            resources.add(urlResource);
        }

        // HashSet order is unspecified, so the order in which files are parsed and translators
        // registered can vary between runs.
        for (Resource resource : resources) {
            List<TranslatorNode> found = parser.parse(resource);
            log.info("Found {} in file: {}", found.size(), resource);
            // Validation runs before addAll, so one invalid file aborts the whole startup rather
            // than being skipped.
            validateTranslatorNodes(found, resource);
            translators.addAll(found);
        }

        // When no file is found, this returns an empty list and nothing file-based is registered;
        // no error is raised.
        return translators;
    }

    private void validateTranslatorNodes(List<TranslatorNode> nodes, Resource resource) {
        // A file with zero <translator> elements fails here, as does any translator with a blank
        // name or no bundles.
        Assert.notEmpty(nodes, "Specify at least 1 <translator> element");
        for (TranslatorNode node : nodes) {
            Assert.hasText(node.getName(), "<translator> 'name' attribute is required");
            Assert.notEmpty(node.getBundles(), "Specify at least 1 <bundle> element");
        }
    }
}
