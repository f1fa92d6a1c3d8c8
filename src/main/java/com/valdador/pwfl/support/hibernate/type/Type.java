package com.valdador.pwfl.support.hibernate.type;

import java.util.function.Supplier;

/**
 * Creates the Hibernate type of a query result column (e.g. {@code BigIntegerType::new}).
 */
@FunctionalInterface
public interface Type extends Supplier<org.hibernate.type.Type> {
}
