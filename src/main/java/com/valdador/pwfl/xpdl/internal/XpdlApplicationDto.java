/*
 * Holds an application id together with a read-only active flag.
 */
package com.valdador.pwfl.xpdl.internal;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
class XpdlApplicationDto {

    @Getter
    private String id;

    @Getter
    private boolean active;
}
