/*
 * Checked exception with no message or cause, so only its type carries meaning.
 */
package com.valdador.pwfl.indexer.exception;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class IndexingRequestEntityTooLargeException extends Exception {
}
