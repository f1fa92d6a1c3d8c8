/*
 * An accept button of the process map as id, name and target activity id, built or set field-wise.
 */
package com.valdador.pwfl.web.dto.workflow.process.map;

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
public class AcceptButtonDto {

    private String id;
    private String name;
    private String targetActivityId;
}
