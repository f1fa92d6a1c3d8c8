/*
 * Holds a titled export whose rows are produced lazily from a source stream, described by a list
 * of columns. The constructor adds a mapping step to the source that applies each column's value
 * mapper, in column order, to every element, giving one row per element. Rows are read through the
 * iterator, which can be obtained only once because the underlying stream can be consumed only
 * once.
 */
package com.valdador.pwfl.export.model.stream;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

@Setter
@Getter
public class StreamExportModel<T> implements Iterable<StreamExportRow> {

    private String title;
    private List<StreamExportColumn<T>> columns;
    @Getter(AccessLevel.NONE)
    private Stream<StreamExportRow> dataStream;
    /**
     * Guards the single-use iterator; it flips to true on the first iterator call.
     */
    private boolean iteratorConsumed = false;

    @Builder
    private StreamExportModel(String title, List<StreamExportColumn<T>> columns, Stream<T> dataStream) {
        Assert.isTrue(StringUtils.isNotBlank(title), "[Assertion failed] - this expression must be true");
        Assert.isTrue(columns != null, "[Assertion failed] - this expression must be true");
        Assert.isTrue(dataStream != null, "[Assertion failed] - this expression must be true");
        this.title = title.trim();
        this.columns = columns;
        // The lambda reads this.columns when each element is pulled, not at construction, so a
        // column list replaced later through the setter (as the ordinal column is) is the one
        // applied to every row.
        this.dataStream = dataStream.map(element -> {
            List<String> values = this.columns.stream()
                    .map(column -> column.getValueMapper().apply(element))
                    .collect(Collectors.toList());
            return StreamExportRow.builder().values(values).build();
        });
    }

    @Override
    public Iterator<StreamExportRow> iterator() {
        // A second call fails here instead of hitting the stream's own already-consumed error.
        Assert.isTrue(!iteratorConsumed, "Cannot return iterator over stream more than once");
        iteratorConsumed = true;
        return dataStream.iterator();
    }
}
