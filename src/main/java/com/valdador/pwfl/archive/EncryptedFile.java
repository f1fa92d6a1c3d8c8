package com.valdador.pwfl.archive;

import java.io.InputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An encrypted stream of a file and the key it was encrypted with.
 */
@Getter
@AllArgsConstructor
public class EncryptedFile {

	private final InputStream inputStream;

	private final String cipherKey;
}
