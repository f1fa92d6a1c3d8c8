/*
 * Carries a logger's name and level, plus flags for whether it was modified and whether it was
 * configured from a file.
 */
package com.valdador.pwfl.administration.logs.dto;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
public class LoggerDto {

    private final String name;
    private final String level;
    private boolean modified = false;
    private boolean configuredFromFile = false;

    public LoggerDto(String name, String level, boolean modified, boolean configuredFromFile) {
        // A blank or null name becomes ROOT. The two-argument constructor does the same and leaves
        // both flags false.
        this.name = StringUtils.isBlank(name) ? "ROOT" : name;
        this.level = level;
        this.modified = modified;
        this.configuredFromFile = configuredFromFile;
    }

    public LoggerDto(String name, String level) {
        this.name = StringUtils.isBlank(name) ? "ROOT" : name;
        this.level = level;
    }

}
