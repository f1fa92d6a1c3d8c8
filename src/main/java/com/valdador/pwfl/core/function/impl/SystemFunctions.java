/*
 * Exposes one function, marked with accessibility ALL, that reads the SYSTEM_TYPE system parameter
 * as a string through SystemProperties on each call.
 */
package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;

@Functions
public class SystemFunctions {

    @Function(accessibility = com.valdador.pwfl.core.function.Function.FunctionAccessibility.ALL)
    public String systemType() {
        return SystemProperties.getString(DefinedSystemParameter.SYSTEM_TYPE);
    }
}
