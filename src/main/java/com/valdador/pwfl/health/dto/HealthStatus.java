/*
 * Lombok generates accessors, a builder and both constructors, and with NON_NULL any indicator
 * left unset is omitted from the JSON, so callers can fill only the parts they checked.
 */
package com.valdador.pwfl.health.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.valdador.pwfl.health.HealthStatusEnum;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of the whole health check: the overall status and each indicator's part.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HealthStatus {
    private HealthStatusEnum status;
    /**
     * Local date and time with no zone or offset attached.
     */
    private LocalDateTime timestamp;
    private SystemHealth system;
    private DatabaseHealth database;
    private PluginsHealth plugins;
    private DiskSpaceHealth diskSpace;
    private String error;
}
