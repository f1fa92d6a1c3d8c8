/*
 * Collects what an AI tool declares about itself through chained setters, each of which returns
 * this. Lombok getters expose the collected values to whoever builds the tool's definition. Name
 * and both descriptions are wrapped in LocalizedString together with this builder's translator at
 * the moment they are set.
 */
package com.valdador.pwfl.ai.tool;

import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.Translator;

import lombok.Getter;

/**
 * Filled by {@link AiTool#define}; name and descriptions are message keys (or plain text, given
 * back when not translated), translated by the translator of the tool's class.
 */
@Getter
public class AiToolBuilder {

    /**
     * Set once in the constructor and passed to every LocalizedString this builder creates.
     */
    private final Translator translator;
    private String id;
    private LocalizedString name;
    private LocalizedString userDescription;
    private LocalizedString aiDescription;
    private String inputJsonSchema;
    private AiToolScope scope;

    public AiToolBuilder(Translator translator) {
        this.translator = translator;
    }

    public AiToolBuilder id(String id) {
        this.id = id;
        return this;
    }

    public AiToolBuilder name(String nameKey) {
        this.name = localized(nameKey);
        return this;
    }

    public AiToolBuilder userDescription(String descriptionKey) {
        this.userDescription = localized(descriptionKey);
        return this;
    }

    public AiToolBuilder aiDescription(String descriptionKey) {
        this.aiDescription = localized(descriptionKey);
        return this;
    }

    public AiToolBuilder inputJsonSchema(String inputJsonSchema) {
        this.inputJsonSchema = inputJsonSchema;
        return this;
    }

    public AiToolBuilder scope(AiToolScope scope) {
        this.scope = scope;
        return this;
    }

    private LocalizedString localized(String key) {
        // A null key leaves the field null instead of wrapping null in a LocalizedString.
        return key == null ? null : new LocalizedString(key, translator);
    }
}
