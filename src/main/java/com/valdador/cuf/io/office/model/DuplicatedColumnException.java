package com.valdador.cuf.io.office.model;

/**
 * Dwie kolumny arkusza odpowiadaja temu samemu kluczowi danych.
 */
public class DuplicatedColumnException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DuplicatedColumnException(String key, String header) {
		super("Kolumna [" + header + "] powtarza klucz [" + key + "]");
	}
}
