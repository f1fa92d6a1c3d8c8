package com.valdador.plugin.framework.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.IOException;
import java.sql.Date;

/**
 * Jackson module writing {@link java.sql.Date} as its date text ("yyyy-MM-dd") and reading it from
 * that text or from epoch milliseconds.
 */
public class SqlDateModule extends SimpleModule {

    public SqlDateModule() {
        super("SqlDateModule");
        addSerializer(Date.class, ToStringSerializer.instance);
        addDeserializer(Date.class, new StdScalarDeserializer<Date>(Date.class) {
            @Override
            public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                if (parser.hasToken(JsonToken.VALUE_NUMBER_INT)) {
                    return new Date(parser.getLongValue());
                }
                String text = parser.getValueAsString();
                return text == null || text.isBlank() ? null : Date.valueOf(text.trim());
            }
        });
    }
}
