/*
 * Carries a single disk-space health result: a status plus sizes, usage, path, existence and error
 * as plain strings. Lombok generates accessors, constructors and a builder, and Jackson omits null
 * fields when serializing, so unset fields never appear in the JSON.
 */
package com.valdador.pwfl.health.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.valdador.pwfl.health.HealthStatusEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DiskSpaceHealth {
    private HealthStatusEnum status; // UP, WARNING, DOWN
    private String totalSpace;
    private String freeSpace;
    private String usedSpace;
    private String usagePercentage;
    private String path;
    private String exists;
    private String error;
}
