package com.valdador.pwfl.web.ui;

/**
 * An icon of the user interface, known by its CSS code.
 */
public interface Icon {

    String getCode();

}
