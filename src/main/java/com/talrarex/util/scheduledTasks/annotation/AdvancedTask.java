package com.talrarex.util.scheduledTasks.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Oznacza metode, ktora moze byc uruchamiana jako zadanie zaplanowane. Metody z ta adnotacja
 * wyszukuje {@link ScheduledTasksFinder}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AdvancedTask {

	/**
	 * Zrodlo tlumaczen nazwy i opisu zadania.
	 */
	enum Translator {
		/** komunikaty systemu (I18N) */
		I18N,
		/** komunikaty wdrozenia (I18NCustom) */
		CUSTOM
	}

	/** klucz nazwy zadania */
	String name() default "";

	/** klucz opisu zadania */
	String description() default "";

	/** nazwa kategorii zadania */
	String category() default "";

	/** czy zadanie mozna przerwac w trakcie wykonywania */
	boolean cancelable() default true;

	Translator translator() default Translator.CUSTOM;
}
