/*
 * Record pairing a dictionary password load status with a progress value.
 */
package com.valdador.pwfl.administration.user.security.password;

public record DictionaryPasswordLoadState(DictionaryPasswordLoadStatus status, double progress) {
}
