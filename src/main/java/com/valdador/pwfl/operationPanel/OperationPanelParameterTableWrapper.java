/*
 * Mutable Lombok bean for one operation panel parameter; name, type and params each sit beside a
 * translated form.
 */
package com.valdador.pwfl.operationPanel;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Outside this package, instances come only from the builder, since the all-args constructor is
 * package-private.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@Builder
@Setter
public class OperationPanelParameterTableWrapper {
    private Long id;
    private String name;
    private String translatedName;
    private String type;
    private String translatedType;
    private String params;
    private String translatedParams;
    private Boolean isCount;
    private Long position;
    private Long operationPanelId;
}
