package com.valdador.pwfl.xpdl.table;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A table (variable set shown as rows) defined in a process of an XPDL package.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Table {
    private String id;
    private String name;
    private String translatedName;
    private Date creationDate;
    private Date modificationDate;
    private List<Column> columns;
    private List<Grouper> groupers;
    private List<DtButton> dtButtons;
    private Integer clicksToEdit;
}
