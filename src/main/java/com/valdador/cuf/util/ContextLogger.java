/*
 * Hands out SLF4J loggers named after the given class, through LoggerFactory.
 */
package com.valdador.cuf.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loggery klas CUF.
 */
public class ContextLogger {

	public static Logger getLogger(Class<?> clazz) {
		return LoggerFactory.getLogger(clazz);
	}
}
