/*
 * Reads button declarations stored as JSON in extended attributes of an activity and its process.
 * Activity attributes accepted by isComponentAttribute hold a list of buttons that is used as is.
 * Those accepted by isComponentTemplateAttribute hold template references, which are resolved
 * against the template list found in the process attributes and expanded into merged buttons.
 * Subclasses decide which attribute names count through the two abstract predicates. The
 * ObjectMapper routes both declaration types to the custom deserializers registered in the
 * constructor.
 */
package com.valdador.pwfl.workflow.form.component.declaration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.collect.Lists;
import com.valdador.pwfl.component.exception.InvalidComponentException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public abstract class ButtonComponentReader {

    private static final TypeReference<List<ButtonComponentDeclaration>> COMPONENTS_REF =
            new TypeReference<List<ButtonComponentDeclaration>>() {
            };
    private static final TypeReference<List<ButtonComponentTemplateDeclaration>> COMPONENT_TEMPLATES_REF =
            new TypeReference<List<ButtonComponentTemplateDeclaration>>() {
            };

    /**
     * Configured once in the constructor; every readValue here depends on the deserializers
     * registered there.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public ButtonComponentReader() {
        SimpleModule module = new SimpleModule();
        module.addDeserializer(ButtonComponentDeclaration.class, new ButtonComponentDeserializer());
        module.addDeserializer(ButtonComponentTemplateDeclaration.class, new ButtonComponentTemplateDeserializer());
        this.objectMapper.registerModule(module);
    }

    public abstract boolean isComponentAttribute(String name);

    public abstract boolean isComponentTemplateAttribute(String name);

    /**
     * Any failure, including JSON parse errors and a reference to an undefined template, is
     * rethrown as InvalidComponentException with the cause attached.
     */
    protected List<ButtonComponentDeclaration> readComponentsFromExtendedAttributes(String[][] activityExtendedAttrs,
                                                                                    String[][] processExtendedAttrs)
            throws InvalidComponentException {
        try {
            return readComponentDeclarations(activityExtendedAttrs, processExtendedAttrs);
        } catch (Exception e) {
            throw new InvalidComponentException("Invalid form validator declaration.", e);
        }
    }

    private List<ButtonComponentDeclaration> readComponentDeclarations(String[][] activityExtendedAttrs,
                                                                       String[][] processExtendedAttrs) throws IOException {
        List<ButtonComponentDeclaration> declarations = Lists.newArrayList();
        // Each attribute is a name/value pair at indexes 0 and 1; pairs with a blank name or value
        // are ignored, and results keep attribute order.
        for (String[] attr : activityExtendedAttrs) {
            String name = attr[0];
            String value = attr[1];
            if (StringUtils.hasText(value) && StringUtils.hasText(name)) {
                if (isComponentAttribute(name)) {
                    List<ButtonComponentDeclaration> components = objectMapper.readValue(value, COMPONENTS_REF);
                    declarations.addAll(components);
                } else if (isComponentTemplateAttribute(name)) {
                    List<ButtonComponentTemplateDeclaration> componentTemplatesRefs =
                            objectMapper.readValue(value, COMPONENT_TEMPLATES_REF);
                    // Process templates are read only when the activity references at least one,
                    // and they are read again for each template attribute.
                    if (!componentTemplatesRefs.isEmpty()) {
                        List<ButtonComponentTemplateDeclaration> componentTemplates =
                                readComponentTemplates(processExtendedAttrs);
                        List<ButtonComponentDeclaration> mergedComponents =
                                mergeComponents(componentTemplates, componentTemplatesRefs);
                        declarations.addAll(mergedComponents);
                    }
                }
            }
        }

        return declarations;
    }

    private List<ButtonComponentTemplateDeclaration> readComponentTemplates(String[][] processExtendedAttrs)
            throws IOException {
        // Only the first process attribute with a template name and text is used; with none, the
        // empty list makes every later reference fail in getTemplate.
        for (String[] attr : processExtendedAttrs) {
            String name = attr[0];
            String value = attr[1];
            if (StringUtils.hasText(value) && isComponentTemplateAttribute(name)) {
                return objectMapper.readValue(value, COMPONENT_TEMPLATES_REF);
            }
        }
        return new LinkedList<>();
    }

    private List<ButtonComponentDeclaration> mergeComponents(List<ButtonComponentTemplateDeclaration> templates,
                                                             List<ButtonComponentTemplateDeclaration> overrides) {
        List<ButtonComponentDeclaration> components = Lists.newArrayList();
        // Each override expands to all components of its template, so an override of a template
        // with three buttons adds three declarations.
        for (ButtonComponentTemplateDeclaration override : overrides) {
            ButtonComponentTemplateDeclaration template = getTemplate(override.getId(), templates);
            components.addAll(getMergedComponents(template, override));
        }

        return components;
    }

    /**
     * Lookup is by exact id; an id with no matching template throws InvalidComponentException.
     */
    private ButtonComponentTemplateDeclaration getTemplate(String id,
                                                            List<ButtonComponentTemplateDeclaration> templates) {
        for (ButtonComponentTemplateDeclaration template : templates) {
            if (template.getId().equals(id)) {
                return template;
            }
        }

        throw new InvalidComponentException(
                "Button has reference to component template which are not defined in process.");
    }

    private List<ButtonComponentDeclaration> getMergedComponents(ButtonComponentTemplateDeclaration template,
                                                                 ButtonComponentTemplateDeclaration override) {
        List<ButtonComponentDeclaration> templateComponents = template.getComponents();
        List<ButtonComponentDeclaration> overrideComponents = override.getComponents();

        return templateComponents
                .stream()
                .map(templateComponent -> {
                    // Working on a snapshot leaves the template's components unchanged for other
                    // overrides. The override's action is set on every copy, even when null, and a
                    // matching override component can still replace it in merge.
                    ButtonComponentDeclaration merged = templateComponent.generateSnapshot();
                    merged.setAction(override.getAction());
                    return getMergedComponent(merged, overrideComponents);
                })
                .collect(Collectors.toCollection(LinkedList::new));
    }

    private ButtonComponentDeclaration getMergedComponent(ButtonComponentDeclaration sourceComponent,
                                                           List<ButtonComponentDeclaration> overrideComponents) {
        overrideComponents
                .stream()
                .filter(overrideComponent -> {
                    if (sourceComponent.getTemplateComponentId() != null && overrideComponent.getTemplateComponentId()
                            != null) {
                        return overrideComponent.getTemplateComponentId().equals(sourceComponent
                                .getTemplateComponentId());
                    }
                    return overrideComponent.getId().equals(sourceComponent.getId());
                })
                .findFirst()
                .ifPresent(overrideComponent -> sourceComponent.merge(overrideComponent));

        return sourceComponent;
    }


}
