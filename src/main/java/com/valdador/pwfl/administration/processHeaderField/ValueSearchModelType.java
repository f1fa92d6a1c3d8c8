package com.valdador.pwfl.administration.processHeaderField;

/**
 * The kind of value a search field holds, which decides its filter (text, number, date, date and
 * time).
 */
public enum ValueSearchModelType {
    STRING,
    INTEGER,
    DATE,
    DATETIME
}
