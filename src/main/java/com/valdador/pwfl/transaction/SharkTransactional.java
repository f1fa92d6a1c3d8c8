package com.valdador.pwfl.transaction;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Transactional;

/**
 * Runs the annotated method in a Shark transaction (the bean {@value TransactionManagerFactory#SHARK_TRANSACTION_MANAGER}),
 * joining the one already bound to the thread.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@Transactional(transactionManager = TransactionManagerFactory.SHARK_TRANSACTION_MANAGER, rollbackFor = Exception.class)
public @interface SharkTransactional {
}
