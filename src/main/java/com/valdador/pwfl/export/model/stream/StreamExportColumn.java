/*
 * Describes one column of a streamed export: a required name, an optional type string, and a
 * required function that turns each source element into its cell text. The builder constructor
 * rejects a null name or a null mapper.
 */
package com.valdador.pwfl.export.model.stream;

import java.util.function.Function;

import lombok.Builder;
import lombok.Getter;

import org.springframework.util.Assert;

@Getter
public class StreamExportColumn<T> {
    private String name;
    private Function<T, String> valueMapper;
    private String type;

    @Builder
    private StreamExportColumn(String name, String type, Function<T, String> valueMapper) {
        Assert.isTrue(name != null, "[Assertion failed] - this expression must be true");
        Assert.isTrue(valueMapper != null, "[Assertion failed] - this expression must be true");
        this.name = name;
        this.valueMapper = valueMapper;
        this.type = type;
    }
}
