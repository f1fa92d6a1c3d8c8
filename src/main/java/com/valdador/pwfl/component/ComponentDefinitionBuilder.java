/*
 * Collects the pieces of a component definition through chained calls and turns them into a
 * ComponentDefinition on create(). Subclasses bind T to themselves so that chained calls keep the
 * subclass type. Parameters are built by the inner ParameterBuilder, whose create() converts the
 * default value, appends the parameter to this builder's list and returns the outer builder, so
 * parameter definitions sit inside the same chain. The lists stay in the builder and the
 * definition copies them, so each definition created holds the parameters added up to that point.
 */
package com.valdador.pwfl.component;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.Icon;
import com.valdador.pwfl.workflow.component.ContextVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link ComponentDefinition} in the @Define method of a component class. Names and
 * descriptions are message keys, translated by the translator of the component's class.
 *
 * @param <T> the builder's own type, returned by the chained methods
 */
public abstract class ComponentDefinitionBuilder<T extends ComponentDefinitionBuilder<T>> {

    private final Translator translator;
    private String id;
    private LocalizedString name;
    private LocalizedString description;
    private Icon icon;
    private final List<Category> categories = new ArrayList<>();
    private final List<ParameterDefinition<?>> parameters = new ArrayList<>();
    private final List<ContextVariable<?>> contextVariables = new ArrayList<>();

    protected ComponentDefinitionBuilder(Translator translator) {
        this.translator = translator;
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        // This unchecked cast is correct only when the subclass declares itself as T.
        return (T) this;
    }

    protected LocalizedString localized(String key) {
        // A null key stays null, so the definition gets no name or description at all rather than
        // an empty translation.
        return key == null ? null : new LocalizedString(key, translator);
    }

    public T id(String id) {
        this.id = id;
        return self();
    }

    public T name(String nameKey) {
        this.name = localized(nameKey);
        return self();
    }

    public T description(String descriptionKey) {
        this.description = localized(descriptionKey);
        return self();
    }

    public T icon(Icon icon) {
        this.icon = icon;
        return self();
    }

    public T category(Category category) {
        // Categories accumulate in call order; the same category added twice appears twice.
        this.categories.add(category);
        return self();
    }

    /**
     * Starts a parameter; its create() adds it and returns this builder.
     */
    public ParameterBuilder parameter() {
        // Each call starts a fresh parameter; a parameter never finished with create() is never
        // added.
        return new ParameterBuilder();
    }

    public ComponentDefinition create() {
        return new ComponentDefinition(id, name, description, icon, categories, parameters, contextVariables);
    }

    /**
     * Builds one parameter of the component.
     */
    public class ParameterBuilder {

        private String parameterId;
        private LocalizedString parameterName;
        private LocalizedString parameterDescription;
        private Type<?> type;
        private boolean optional;
        private Object defaultValue;

        public ParameterBuilder id(String id) {
            this.parameterId = id;
            return this;
        }

        public ParameterBuilder name(String nameKey) {
            this.parameterName = localized(nameKey);
            return this;
        }

        public ParameterBuilder description(String descriptionKey) {
            this.parameterDescription = localized(descriptionKey);
            return this;
        }

        public ParameterBuilder type(Type<?> type) {
            this.type = type;
            return this;
        }

        public ParameterBuilder optional() {
            this.optional = true;
            return this;
        }

        /**
         * Default value, converted to the parameter's type (e.g. 31 to 31L for an integer).
         */
        public ParameterBuilder defaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        public T create() {
            // Conversion happens once here, so the definition stores the value already in the
            // parameter's type. A null default skips conversion, while a non-null default with no
            // type() set throws a NullPointerException.
            Object value = defaultValue == null ? null : type.convert(defaultValue);
            // Appended to the outer builder's list, so parameter order follows the order of the
            // create() calls.
            parameters.add(new ParameterDefinition(parameterId, type, parameterName, parameterDescription, optional, value));
            return self();
        }
    }

}
