/*
 * Jackson ObjectMapper that registers, on construction, modules for Hibernate (Jakarta),
 * SqlDateModule, Joda, JDK 8 and java.time types, so any instance already knows these mappings.
 */
package com.valdador.pwfl.web.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.CoercionAction;
import com.fasterxml.jackson.databind.cfg.CoercionInputShape;
import com.fasterxml.jackson.databind.type.LogicalType;
import com.fasterxml.jackson.datatype.hibernate5.jakarta.Hibernate5JakartaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.valdador.plugin.framework.util.SqlDateModule;

public class PlusworkflowObjectMapper extends ObjectMapper {
    public PlusworkflowObjectMapper() {
        this.registerModule(new Hibernate5JakartaModule());
        this.registerModule(new SqlDateModule());
        this.registerModule(new JodaModule());
        this.registerModule(new Jdk8Module());
        this.registerModule(new JavaTimeModule());
        // An empty string arriving where a POJO is expected is coerced into an empty instance of
        // that type instead of failing deserialization.
        this.coercionConfigFor(LogicalType.POJO).setCoercion(CoercionInputShape.EmptyString, CoercionAction.AsEmpty);
    }
}
