/*
 * Mutable Lombok bean for one operation panel owned by a user id; it refers to its parameters
 * through a list of ids rather than holding them.
 */
package com.valdador.pwfl.operationPanel;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@Builder
@Setter
public class OperationPanelTableWrapper {
    private Long id;
    private String name;
    private String description;
    private String userId;
    private List<Long> operationPanelParametersId;
}
