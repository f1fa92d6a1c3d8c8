/*
 * Mutable holder for one table button's settings; @Data supplies getters, setters, equals and
 * hashCode over all nine fields.
 */
package com.valdador.pwfl.xpdl.table;

import lombok.Builder;
import lombok.Data;

/**
 * A button shown with a {@link Table}.
 */
@Data
@Builder
public class DtButton {
    private String globalId;
    private String buttonId;
    private String name;
    private String destination;
    private String icon;
    private String tooltip;
    private boolean disabled;
    private String buttonDefId;
    private String vsId;
}
