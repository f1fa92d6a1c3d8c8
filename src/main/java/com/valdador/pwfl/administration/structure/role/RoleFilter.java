package com.valdador.pwfl.administration.structure.role;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Selects roles by participant ids, package and process; a blank part selects everything.
 */
@Getter
@Setter
public class RoleFilter {

    private List<String> roleIds;

    private String packageId;

    private String processDefId;
}
