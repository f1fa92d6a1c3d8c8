/*
 * Catalogues the kinds of form element that can raise events and, for each kind, the events it
 * offers together with their named, typed properties. Each constant keeps EventBuilder templates,
 * and getEvents builds them into Event objects using a caller's Translator, so the dotted text
 * keys are handed over only at build time. Constant names also serve as the top-level keys of the
 * events JSON, which EventHandlersReader resolves through valueOf, so renaming a constant breaks
 * stored declarations. The three button kinds share one event list.
 */
package com.valdador.pwfl.workflow.form.eventaction;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.workflow.form.eventaction.Event.EventBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Constants are matched by exact, case-sensitive name when events JSON is parsed. Adding a
 * constant makes a new top-level key acceptable there.
 */
public enum EventingElement {

    /**
     * The form itself raises afterLoadForm, which carries the previous URL as a string. It also
     * raises afterAddDocument, whose five properties identify the added document, its file, its
     * version and its class by id and name.
     */
    FORM(
            new EventBuilder()
                    .name("afterLoadForm")
                    .description("form_events.form.afterLoadForm.desc")
                    .property(
                            "previousUrl",
                            "form_events.form.afterLoadForm.previousUrl.name",
                            "form_events.form.afterLoadForm.previousUrl.desc",
                            (Type) Types.STRING
                    ),
            new EventBuilder()
                    .name("afterAddDocument")
                    .description("form_events.form.afterAddDocument.desc")
                    .property(
                            "documentId",
                            "form_events.form.afterAddDocument.documentId.name",
                            "form_events.form.afterAddDocument.documentId.desc",
                            (Type) Types.INTEGER
                    )
                    .property(
                            "fileId",
                            "form_events.form.afterAddDocument.fileId.name",
                            "form_events.form.afterAddDocument.fileId.desc",
                            (Type) Types.INTEGER
                    )
                    .property(
                            "versionNo",
                            "form_events.form.afterAddDocument.versionNo.name",
                            "form_events.form.afterAddDocument.versionNo.desc",
                            (Type) Types.INTEGER
                    )
                    .property(
                            "docClassId",
                            "form_events.form.afterAddDocument.docClassId.name",
                            "form_events.form.afterAddDocument.docClassId.desc",
                            (Type) Types.INTEGER
                    )
                    .property(
                            "docClassName",
                            "form_events.form.afterAddDocument.docClassName.name",
                            "form_events.form.afterAddDocument.docClassName.desc",
                            (Type) Types.STRING
                    )
    ),

    /**
     * change carries the old value as a STRING property, whatever the variable's own type. focus,
     * blur, hide and show carry no properties.
     */
    VARIABLE(
            new EventBuilder()
                    .name("change")
                    .description("form_events.variable.change.desc")
                    .property(
                            "oldValue",
                            "form_events.variable.change.oldValue.name",
                            "form_events.variable.change.oldValue.desc",
                            (Type) Types.STRING
                    ),
            new EventBuilder()
                    .name("focus")
                    .description("form_events.variable.focus.desc"),
            new EventBuilder()
                    .name("blur")
                    .description("form_events.variable.blur.desc"),
            new EventBuilder()
                    .name("hide")
                    .description("form_events.variable.hide.desc"),
            new EventBuilder()
                    .name("show")
                    .description("form_events.variable.show.desc")
    ),

    /**
     * Every grid event that has properties starts with tableId, and all of them reuse one pair of
     * text keys for it. rowNo, by contrast, has separate keys in select and in cellClick. The
     * three record events pass the affected rows as TABLE_STORE, and afterChangeRecords also names
     * the changed columns as a STRING_ARRAY. afterRender, show and hide carry nothing.
     */
    GRID(
            new EventBuilder()
                    .name("select")
                    .description("form_events.grid.select.desc")
                    .property(
                            "tableId",
                            "form_events.grid.tableId.name",
                            "form_events.grid.tableId.desc",
                            (Type) Types.STRING
                    )
                    .property(
                            "rowNo",
                            "form_events.grid.select.rowNo.name",
                            "form_events.grid.select.rowNo.desc",
                            (Type) Types.INTEGER
                    ),
            new EventBuilder()
                    .name("cellClick")
                    .description("form_events.grid.cellClick.desc")
                    .property(
                            "tableId",
                            "form_events.grid.tableId.name",
                            "form_events.grid.tableId.desc",
                            (Type) Types.STRING
                    )
                    .property(
                            "rowNo",
                            "form_events.grid.cellClick.rowNo.name",
                            "form_events.grid.cellClick.rowNo.desc",
                            (Type) Types.INTEGER
                    )
                    .property(
                            "fieldId",
                            "form_events.grid.cellClick.fieldId.name",
                            "form_events.grid.cellClick.fieldId.desc",
                            (Type) Types.STRING
                    ),
            new EventBuilder()
                    .name("afterAddRecords")
                    .description("form_events.grid.afterAddRecords.desc")
                    .property(
                            "tableId",
                            "form_events.grid.tableId.name",
                            "form_events.grid.tableId.desc",
                            (Type) Types.STRING
                    )
                    .property(
                            "newRecords",
                            "form_events.grid.afterAddRecords.newRecords.name",
                            "form_events.grid.afterAddRecords.newRecords.desc",
                            (Type) Types.TABLE_STORE
                    ),
            new EventBuilder()
                    .name("afterRemoveRecords")
                    .description("form_events.grid.afterRemoveRecords.desc")
                    .property(
                            "tableId",
                            "form_events.grid.tableId.name",
                            "form_events.grid.tableId.desc",
                            (Type) Types.STRING
                    )
                    .property(
                            "deletedRecords",
                            "form_events.grid.afterRemoveRecords.deletedRecords.name",
                            "form_events.grid.afterRemoveRecords.deletedRecords.desc",
                            (Type) Types.TABLE_STORE
                    ),
            new EventBuilder()
                    .name("afterChangeRecords")
                    .description("form_events.grid.afterChangeRecords.desc")
                    .property(
                            "tableId",
                            "form_events.grid.tableId.name",
                            "form_events.grid.tableId.desc",
                            (Type) Types.STRING
                    )
                    .property(
                            "changedRecords",
                            "form_events.grid.afterChangeRecords.changedRecords.name",
                            "form_events.grid.afterChangeRecords.changedRecords.desc",
                            (Type) Types.TABLE_STORE
                    )
                    .property(
                            "changedColumns",
                            "form_events.grid.afterChangeRecords.changedColumns.name",
                            "form_events.grid.afterChangeRecords.changedColumns.desc",
                            (Type) Types.STRING_ARRAY
                    ),
            new EventBuilder()
                    .name("afterRender")
                    .description("form_events.grid.afterRender.desc"),
            new EventBuilder()
                    .name("show")
                    .description("form_events.grid.show.desc"),
            new EventBuilder()
                    .name("hide")
                    .description("form_events.grid.hide.desc")
    ),

    /**
     * None of the button events carries properties. disable and enable are offered only by the
     * button kinds.
     */
    ACTION_BUTTON(
            new EventBuilder()
                    .name("click")
                    .description("form_events.button.click.desc"),
            new EventBuilder()
                    .name("hide")
                    .description("form_events.button.hide.desc"),
            new EventBuilder()
                    .name("show")
                    .description("form_events.button.show.desc"),
            new EventBuilder()
                    .name("disable")
                    .description("form_events.button.disable.desc"),
            new EventBuilder()
                    .name("enable")
                    .description("form_events.button.enable.desc")
    ),

    /**
     * Uses the copy constructor, so this constant gets ACTION_BUTTON's events. ACTION_BUTTON must
     * be declared earlier, because its events field is read while this constant is being
     * constructed.
     */
    ACCEPT_BUTTON(
            ACTION_BUTTON
    ),

    /**
     * Takes the same event list as ACCEPT_BUTTON, copied from ACTION_BUTTON in the same way.
     */
    DT_BUTTON(
            ACTION_BUTTON
    );

    /**
     * Holds templates, not finished events. For the button kinds, one and the same array object is
     * held by all three constants.
     */
    private final EventBuilder[] events;

    EventingElement(EventingElement copyFrom) {
        // Passes the source's array itself rather than a copy, so every sharing constant holds the
        // same builder instances.
        this(copyFrom.events);
    }

    EventingElement(EventBuilder... events) {
        // The varargs array is stored as given. It is never handed out, and getEvents only reads
        // it.
        this.events = events;
    }

    /**
     * Builds a new list on each call, in declaration order, by calling build on every template
     * with the given translator. For example, VARIABLE yields five events with change first, and
     * DT_BUTTON yields the same five events as ACTION_BUTTON. The builders are reused on every
     * call.
     */
    public List<Event> getEvents(Translator translator) {
        return Arrays.stream(events)
                .map(eventBuilder -> eventBuilder.build(translator))
                .collect(Collectors.toList());
    }
}
