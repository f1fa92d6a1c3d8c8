/*
 * Carries a document view actions provider together with the source it was registered from; the
 * one-argument constructor keeps the default source "system", while plugin modules pass their key
 * through the two-argument constructor.
 */
package com.valdador.pwfl.workflow.form.documentview.actions;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Class for transfering document view actions definition to registry
 */
@Getter
@Setter
@AllArgsConstructor
public class DocumentViewActionsDefinition {

    private String definitionSource = "system";

    private DocumentViewActionsProvider provider;

    public DocumentViewActionsDefinition(DocumentViewActionsProvider provider) {
        this.provider = provider;
    }
}
