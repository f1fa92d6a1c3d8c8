/*
 * Carries one gateway of a process map by pairing its id with a gateway type; Lombok supplies
 * accessors, constructors and a builder.
 */
package com.valdador.pwfl.web.dto.workflow.process.map;

import com.valdador.pwfl.api.workflow.process.map.transition.GatewayType;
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
public class GatewayDto {

    private String id;
    private GatewayType type;

}
