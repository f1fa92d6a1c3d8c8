/*
 * Serves GET requests on "functions" as JSON, with one DTO for each override of every registered
 * function.
 */
package com.valdador.pwfl.core.function;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "functions", produces = "application/json")
public class FunctionController {

    @Autowired
    private FunctionRegistry functionRegistry;

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public List<FunctionDto> getRegisteredFunctions() {
        // Each function is flattened into its overrides, so a function with three overrides yields
        // three entries. The order follows the registry's getFunctions list.
        return functionRegistry.getFunctions().stream()
                .flatMap(function -> function.getOverrides().stream())
                .map(FunctionDto::new)
                .collect(Collectors.toList());
    }

}
