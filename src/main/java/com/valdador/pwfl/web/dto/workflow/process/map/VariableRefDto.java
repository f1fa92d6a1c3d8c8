/*
 * Points to a variable by id, with a reference type and a nullable Integer position; Lombok
 * supplies accessors, both constructors and a builder.
 */
package com.valdador.pwfl.web.dto.workflow.process.map;

import com.valdador.pwfl.api.workflow.process.map.VariableRefType;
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
public class VariableRefDto {

    private String id;
    private VariableRefType type;
    private Integer position;

}
