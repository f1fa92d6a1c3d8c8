package com.valdador.pwfl.health.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.valdador.pwfl.health.HealthStatusEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Null fields are left out of the JSON, so the basic check gives only the status.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DatabaseHealth {
    private HealthStatusEnum status;
    private String responseTime;
    private String databaseName;
    private String databaseVersion;
    private String driverName;
    private String driverVersion;
    private String connectionUrl;
    private String username;
    private String error;
}
