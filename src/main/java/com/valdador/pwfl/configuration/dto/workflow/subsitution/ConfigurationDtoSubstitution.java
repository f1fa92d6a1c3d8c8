/*
 * Holds who is substituted, the substitute, a process id, a role node, and start and finish dates.
 */
package com.valdador.pwfl.configuration.dto.workflow.subsitution;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoRole;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: substitution.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoSubstitution extends ConfigurationDtoConfigObject {

    private String substituted;
    private String substitute;
    private String processDefId;
    private ConfigurationDtoRole role;
    /**
     * Both dates are plain strings, so nothing here parses them or checks their format or order.
     */
    private String startDate;
    private String finishDate;
}
