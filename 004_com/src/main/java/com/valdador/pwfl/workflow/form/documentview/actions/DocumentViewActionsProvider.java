package com.valdador.pwfl.workflow.form.documentview.actions;

import java.util.List;

/**
 * Gives the actions (menu options) shown for a document in the document view of an activity; the
 * system's own providers and those of plugins (module of the plugin descriptor).
 */
public interface DocumentViewActionsProvider {

    List<DocumentViewActionDto> getDocumentViewActions(String procDefId, String actDefId, DocumentViewDto document);

}
