/*
 * Pairs two flags saying whether a database collation ignores case and accents.
 */
package com.talrarex.database.dbspecific;

public record CollationSettings(boolean caseInsensitive, boolean accentInsensitive) {}
