package com.valdador.pwfl.workflow.form.documentview.actions;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An action shown for a document in the document view: its id, title and the browser (JS) method run
 * when it is clicked.
 */
@Getter
@AllArgsConstructor
public class DocumentViewActionDto {

    private final String id;

    private final String title;

    private final String clickEventJSMethod;

}
