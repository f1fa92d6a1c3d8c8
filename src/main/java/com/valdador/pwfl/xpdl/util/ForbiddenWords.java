/*
 * Lists words that may not be used as names. isForbidden lower-cases the candidate and rejects it
 * if it starts with "variable_set_" or equals any constant's word. A constant's word is its
 * explicit string when one is given, otherwise its own name.
 */
package com.valdador.pwfl.xpdl.util;

import java.util.Arrays;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
@AllArgsConstructor
public enum ForbiddenWords {

	select, from, as, where, delete, update, insert, date, join, uid, id, processid, actionname, password, templateid,
	/**
	 * Java type keywords cannot be constant names, so these constants carry the keyword as their
	 * word; intWord matches "int", not "intWord".
	 */
	docclassid, variable_set_, user, index, check, string, @Getter(value = AccessLevel.NONE) @Setter(value = AccessLevel.NONE) intWord("int"),
	@Getter(value = AccessLevel.NONE) @Setter(value = AccessLevel.NONE) floatWord("float"),
	@Getter(value = AccessLevel.NONE) @Setter(value = AccessLevel.NONE) doubleWord("double"),
	@Getter(value = AccessLevel.NONE) @Setter(value = AccessLevel.NONE) booleanWord("boolean"),
	@Getter(value = AccessLevel.NONE) @Setter(value = AccessLevel.NONE) byteWord("byte"),
	@Getter(value = AccessLevel.NONE) @Setter(value = AccessLevel.NONE) longWord("long"),
	@Getter(value = AccessLevel.NONE) @Setter(value = AccessLevel.NONE) charWord("char"), integer, number, decimal,
	varchar, varchar2;

	@Setter(value = AccessLevel.NONE)
	@Getter(value = AccessLevel.PRIVATE)
	private String word = "";

	public static boolean isForbidden(String word) {
		// Lower-casing makes matching case-insensitive, since every word is lower case. A null
		// word throws here.
		word = word.toLowerCase();
		// Prefix match: "Variable_Set_7" becomes "variable_set_7" and is forbidden.
		if (word.startsWith(ForbiddenWords.variable_set_.toString())) {
			return true;
		}
		return matches(word);
	}

	private static boolean matches(String word) {
		return Arrays.asList(ForbiddenWords.values()).stream()
				.filter((forbiddenWord) -> word.equals(forbiddenWord.getWord())).findFirst().isPresent();
	}

	/**
	 * select gives "select", while charWord gives "char".
	 */
	public String getWord() {
		return StringUtils.defaultIfEmpty(word, this.name());
	}

}
