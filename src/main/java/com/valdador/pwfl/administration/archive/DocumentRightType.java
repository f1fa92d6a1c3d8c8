package com.valdador.pwfl.administration.archive;

/**
 * Document access kinds; the trailing comments give each one's Polish label.
 */
public enum DocumentRightType {
    READ, //Odczyt
    MODIFY, //Edycja
    DELETE //Usuwanie
}
