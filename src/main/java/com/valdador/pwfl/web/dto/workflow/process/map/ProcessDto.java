package com.valdador.pwfl.web.dto.workflow.process.map;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Process map as the editor sends and receives it. The version counts the changes synced for one
 * chat.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ProcessDto {

    private String id;
    private String name;
    private Integer version;
    @Builder.Default
    private List<ActivityDto> activities = new ArrayList<>();
    @Builder.Default
    private List<TransitionDto> transitions = new ArrayList<>();
    @Builder.Default
    private List<VariableDto> variables = new ArrayList<>();
    @Builder.Default
    private List<GatewayDto> gateways = new ArrayList<>();
}
