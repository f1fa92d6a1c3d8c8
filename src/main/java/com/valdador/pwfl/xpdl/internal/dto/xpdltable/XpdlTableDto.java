package com.valdador.pwfl.xpdl.internal.dto.xpdltable;

import java.util.List;

import lombok.Data;

/**
 * A table definition as read from the TABLES extended attribute of a process (field names as in
 * its JSON).
 */
@Data
public final class XpdlTableDto {

    private final String id;

    private final List<XpdlTableColumnDto> columns;

    private final List<XpdlTableButtonDto> DTButtons;

}
