/*
 * Pairs each of two constants with a camel-case string code, which getCode returns.
 */
package com.valdador.pwfl.microsoft.graph.exceptions;

public enum GraphExceptionCode {
    NOT_ALLOWED("notAllowed"),
    ACCESS_DENIED("accessDenied");

    private String code;

    GraphExceptionCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
