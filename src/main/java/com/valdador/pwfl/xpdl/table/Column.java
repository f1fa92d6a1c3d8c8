package com.valdador.pwfl.xpdl.table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A column of a {@link Table}: the process variable it shows and how it is shown.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Column {
    private String varId;
    private boolean readonly;
    private boolean hidden;
    private boolean differentReadonly;
    private boolean differentHidden;
}
