package com.valdador.pwfl.workflow.form.documentview.actions;

import java.io.InputStream;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Gives the actions (menu options) shown for a document in the document view of an activity; the
 * system's own providers and those of plugins (module of the plugin descriptor).
 */
public interface DocumentViewActionsProvider {

    List<DocumentViewActionDto> getDocumentViewActions(String procDefId, String actDefId, DocumentViewDto document);

    /**
     * The script of one of the provider's actions; null for an action it does not know.
     */
    @Nullable
    InputStream getDocumentViewActionJS(String actionId);

}
