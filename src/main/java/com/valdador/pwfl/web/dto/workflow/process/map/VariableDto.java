/*
 * Describes one process-map variable by type, id and name, plus a nullable Long position; Lombok
 * supplies accessors, both constructors and a builder.
 */
package com.valdador.pwfl.web.dto.workflow.process.map;

import com.valdador.pwfl.api.workflow.process.map.VariableType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class VariableDto {

    private VariableType type;
    private String id;
    private String name;
    private Long position;

}
