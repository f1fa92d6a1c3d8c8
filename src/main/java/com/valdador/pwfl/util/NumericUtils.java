/*
 * Holds one process-wide decimal separator, '.' until a caller changes it through the setter.
 */
package com.valdador.pwfl.util;

public class NumericUtils {

    private static char decimalSeparator = '.';

    public static char getDecimalSeparator() {
        return decimalSeparator;
    }

    public static void setDecimalSeparator(char decimalSeparator) {
        NumericUtils.decimalSeparator = decimalSeparator;
    }

}
