/*
 * Immutable pair of counts returned by both translation import paths.
 */
package com.valdador.pwfl.translation;

import lombok.Value;

@Value
public class ImportTranslationsResult {

    long addedCount;
    long modifiedCount;
}
