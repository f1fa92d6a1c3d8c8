package com.valdador.pwfl.xpdl.util;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An application (tool) declared in an XPDL package or process, as read by the package validator:
 * its id, name, number of formal parameters and the parameters in declaration order.
 */
@Getter
@Setter
public class Application {

    private String id;
    private String name;
    private int noOfParams;
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private final List<ApplicationParameter> params = new ArrayList<>();

    public void addParam(ApplicationParameter param) {
        params.add(param);
    }

    /**
     * The parameter at the given position (0-based, in declaration order).
     */
    public ApplicationParameter getParam(int index) {
        return params.get(index);
    }
}
