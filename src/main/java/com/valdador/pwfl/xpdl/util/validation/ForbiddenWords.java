/*
 * Decides whether a name clashes with a reserved word. isForbidden lowercases the input and
 * rejects anything starting with the variable_set_ prefix. It then checks the PostgreSQL-only list
 * when the active database implementation is PostgreSQL, and finally the general list here. Each
 * match is exact string equality against a constant's getWord text.
 */
package com.valdador.pwfl.xpdl.util.validation;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.dbspecific.PostgreSQL;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
@AllArgsConstructor
public enum ForbiddenWords implements ForbiddenWord {
    select,
    from,
    as,
    where,
    delete,
    update,
    insert,
    date,
    join,
    uid,
    id,
    processid,
    actionname,
    password,
    templateid,
    docclassid,
    variable_set_,
    user,
    index,
    check,
    string,
    intWord("int"),
    floatWord("float"),
    doubleWord("double"),
    booleanWord("boolean"),
    byteWord("byte"),
    longWord("long"),
    charWord("char"),
    integer,
    number,
    decimal,
    varchar,
    varchar2,
    language,
    and,
    or,
    not,
    with,
    cast,
    like,
    packageWord("package"),
    group,
    ;

    private String word = "";

    public static boolean isForbidden(String word) {
        // The input must be non-null; lowercasing lets "SELECT" match select.
        word = word.toLowerCase();
        // A prefix test, so "variable_set_x" is forbidden even though only the bare word is
        // listed.
        if (word.startsWith(variable_set_.toString())) {
            return true;
        }
        return isForbiddenOnSpecificDatabase(word) || matches(word, ForbiddenWords.values());
    }

    private static boolean isForbiddenOnSpecificDatabase(String word) {
        boolean isForbidden = false;
        if (isDatabasePostgres()) {
            isForbidden = matches(word, ForbiddenWordsPostgres.values());
        }
        return isForbidden;
    }

    private static boolean isDatabasePostgres() {
        return NativeDatabase.getImplementation() instanceof PostgreSQL;
    }

    private static boolean matches(String word, ForbiddenWord[] values) {
        return Arrays.stream(values).anyMatch(forbiddenWord -> word.equals(forbiddenWord.getWord()));
    }

    @Override
    public String getWord() {
        // Constants declared without text keep the empty default, so their own name is used;
        // intWord yields "int".
        return StringUtils.defaultIfEmpty(word, this.name());
    }
}
