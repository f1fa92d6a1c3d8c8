package com.valdador.pwfl.administration.substitution;

/**
 * How a substitution was stored: as a new record, merged with overlapping ones, or not at all
 * because an existing one already covers it.
 */
public enum SubstitutionAddingType {
    SUBSTITUTION_NEW,
    SUBSTITUTION_MERGED,
    SUBSTITUTION_WAS_CONTAINED_IN_OTHER
}
