/*
 * Holds a table column's variable id; Lombok generates constructor, getter, equality.
 */
package com.valdador.pwfl.xpdl.internal.dto.xpdltable;

import lombok.Data;

@Data
public final class XpdlTableColumnDto {

    private final String varId;

}
