/*
 * Words reserved only on PostgreSQL, consulted by ForbiddenWords when that database is active;
 * doWord yields "do" through getWord.
 */
package com.valdador.pwfl.xpdl.util.validation;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
public enum ForbiddenWordsPostgres implements ForbiddenWord {
    doWord("do"),
    ;
    private String word = "";

    @Override
    public String getWord() {
        return StringUtils.defaultIfEmpty(word, this.name());
    }
}
