package com.talrarex.util;

import com.valdador.pwfl.administration.archive.DocumentClassRightInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Uprawnienia uzytkownika lub grupy do klasy dokumentow (wiersz listy uprawnien).
 */
@Getter
@AllArgsConstructor
public class DocClassProtection {

	private final DocumentClassRightInfo right;
}
