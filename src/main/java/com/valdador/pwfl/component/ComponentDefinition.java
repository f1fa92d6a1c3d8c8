/*
 * Holds the fixed description of a component plus three mutable attributes: source, deprecated
 * flag and replacement id. Categories, parameters and context variables are copied into
 * unmodifiable lists at construction, so later changes to the builder's lists do not reach the
 * definition. The copy constructor passes the existing lists through the main constructor, which
 * copies them again. It then carries over the mutable attributes that the main constructor leaves
 * at their defaults.
 */
package com.valdador.pwfl.component;

import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.web.ui.Icon;
import com.valdador.pwfl.workflow.component.ContextVariable;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Definition of a component: id, translated name and description, icon, categories, parameters
 * and context variables, and where it comes from. Built by a {@link ComponentDefinitionBuilder};
 * the components of each kind extend it through the copy constructor.
 */
public class ComponentDefinition implements WorkflowComponent {

    private final String id;
    private final LocalizedString name;
    private final LocalizedString description;
    private final Icon icon;
    private final List<Category> categories;
    private final List<ParameterDefinition<?>> parameters;
    private final List<ContextVariable<?>> contextVariables;
    private ComponentSource source;
    /**
     * Package-private, unlike the other fields, so code in this package can read and set it
     * without the accessors.
     */
    boolean deprecated;
    /**
     * Empty rather than null until it is set; the copy constructor carries it over.
     */
    private String componentReplacement = "";

    public ComponentDefinition(String id, LocalizedString name, LocalizedString description, Icon icon, List<Category> categories,
                               List<ParameterDefinition<?>> parameters, List<ContextVariable<?>> contextVariables) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.icon = icon;
        // Copying before wrapping detaches the definition from the caller's list; wrapping alone
        // would still show later additions made by the builder.
        this.categories = Collections.unmodifiableList(new ArrayList<>(categories));
        this.parameters = Collections.unmodifiableList(new ArrayList<>(parameters));
        this.contextVariables = Collections.unmodifiableList(new ArrayList<>(contextVariables));
    }

    /**
     * Copy of the definition, for the components of each kind built from it.
     */
    public ComponentDefinition(ComponentDefinition definition) {
        this(definition.id, definition.name, definition.description, definition.icon, definition.categories,
                definition.parameters, definition.contextVariables);
        // These are set after this(...) because the main constructor does not take them; without
        // these lines a copy would lose its source, deprecation and replacement.
        this.source = definition.source;
        this.deprecated = definition.deprecated;
        this.componentReplacement = definition.componentReplacement;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Name in the current locale; the untranslated key when there is no translation.
     */
    public String getName() {
        // When no name was given at all, the raw id is returned instead.
        return name != null ? name.getOptional() : id;
    }

    public String getDescription() {
        // The description may be null here when the builder set none, and it is passed to
        // getOrEmpty as is.
        return LocalizedString.getOrEmpty(description);
    }

    public Icon getIcon() {
        return icon;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public List<ParameterDefinition<?>> getParameters() {
        return parameters;
    }

    /**
     * The parameter of the id, or null.
     */
    public ParameterDefinition<?> getParameter(String parameterId) {
        // Linear search in declaration order; with duplicate ids the first parameter wins, and the
        // match is case-sensitive.
        for (ParameterDefinition<?> parameter : parameters) {
            if (parameter.getId().equals(parameterId)) {
                return parameter;
            }
        }
        return null;
    }

    public List<ContextVariable<?>> getContextVariables() {
        return contextVariables;
    }

    public ComponentSource getSource() {
        return source;
    }

    public void setSource(ComponentSource source) {
        this.source = source;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }

    public String getComponentReplacement() {
        return componentReplacement;
    }

    public void setComponentReplacement(String componentReplacement) {
        this.componentReplacement = componentReplacement;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a subclass built through the copy constructor shows its
        // own kind, e.g. ComponentDefinition[mail] for the base class.
        return getClass().getSimpleName() + "[" + id + "]";
    }

}
