/*
 * Builds an ExportColumn from a list of objects by applying a function to each one to get its cell
 * text. A typical chain is create(), name(), data(), by(), then build(). build() throws
 * NullPointerException if data was never set, and it also throws if the list is non-empty and by()
 * was never called.
 */
package com.valdador.pwfl.export.model;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ExportColumnBuilder<T> {

    private String name;

    private List<T> data;

    private Function<T, String> supplier;

    public ExportColumnBuilder<T> name(String name) {
        this.name = name;
        return this;
    }

    public static <T> ExportColumnBuilder<T> create() {
        return new ExportColumnBuilder<T>();
    }

    /**
     * The data fixes the row type, so a chain begun with a bare create() is typed from here on.
     */
    @SuppressWarnings("unchecked")
    public <R> ExportColumnBuilder<R> data(List<R> data) {
        // The cast changes only the static type; the same object is returned, so a name set
        // earlier is kept.
        ExportColumnBuilder<R> builder = (ExportColumnBuilder<R>) this;
        builder.data = data;
        return builder;
    }

    public ExportColumnBuilder<T> by(Function<T, String> supplier) {
        this.supplier = supplier;
        return this;
    }

    public ExportColumn build() {
        // A null from the supplier becomes an empty string in ExportRow, so ExportColumn's null
        // check passes: data [a, b] with by(x -> null) gives two rows of "".
        List<ExportRow> rows = data.stream().map(row -> supplier.apply(row))
                .map(value -> ExportRow.builder().value(value).build()).collect(Collectors.toList());
        return ExportColumn.builder().name(name).rows(rows).build();
    }
}
