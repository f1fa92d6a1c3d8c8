/*
 * Registers the built-in OneDrive edit provider in the document view actions registry under the
 * default "system" source.
 */
package com.valdador.pwfl.workflow.form.documentview.actions;

import com.valdador.pwfl.workflow.form.documentview.actions.providers.DocumentViewActionEditInOneDriveProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemDocumentViewActionsGenerator {

    @Autowired
    private DocumentViewActionsRegistry documentViewActionsRegistry;

    @Autowired
    private DocumentViewActionEditInOneDriveProvider editInOneDriveProvider;

    public void generate() {
        // Each call appends another definition, so calling generate twice leaves two entries for
        // the same provider.
        documentViewActionsRegistry.register(new DocumentViewActionsDefinition(editInOneDriveProvider));
    }

}
