/*
 * Three load states that DictionaryPasswordLoadState carries as its status.
 */
package com.valdador.pwfl.administration.user.security.password;

public enum DictionaryPasswordLoadStatus {
    NOT_LOADED, LOADING, LOADED
}
