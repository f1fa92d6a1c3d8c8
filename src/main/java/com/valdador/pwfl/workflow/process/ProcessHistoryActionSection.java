package com.valdador.pwfl.workflow.process;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The process whose history page is built, as the page's menu conditions see it: id, definition
 * id (type), name and state.
 */
@Getter
@AllArgsConstructor
public class ProcessHistoryActionSection {

    private final String id;

    private final String type;

    private final String name;

    private final String state;
}
