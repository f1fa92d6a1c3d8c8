/*
 * Carries one activity of a process map: its id, display name, join type, and the lists of
 * variable references and accept buttons attached to it.
 */
package com.valdador.pwfl.web.dto.workflow.process.map;

import com.valdador.pwfl.api.workflow.process.map.JoinType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ActivityDto {

    private String id;
    private String name;
    private JoinType joinType;
    /**
     * Both lists start empty when the object comes from the no-args constructor.
     */
    private List<VariableRefDto> variableRefs = new ArrayList<>();
    private List<AcceptButtonDto> acceptButtons = new ArrayList<>();

}
