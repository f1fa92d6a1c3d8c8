/*
 * Holds a system health snapshot: a status, then version, uptime, CPU, memory, thread, processor
 * and Java runtime readings, all kept as strings. Lombok generates accessors, equals/hashCode, a
 * builder and both constructors.
 */
package com.valdador.pwfl.health.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.valdador.pwfl.health.HealthStatusEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Null fields are dropped from JSON output, so a partly built snapshot serializes only the values
 * that were set.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SystemHealth {

    private HealthStatusEnum status;
    private String version;
    private String uptime;
    private String cpuUsage;
    private String jvmCpuUsagePercent;
    private String cpuTotalUsagePercent;
    private String memoryUsagePercent;
    private String freeMemory;
    private String totalMemory;
    private String heapMemoryUsagePercent;
    private String heapMemory;
    private String nonHeapMemory;
    private String threads;
    private String processors;
    private String javaVersion;
    private String javaVendor;
    private String javaHome;

    /**
     * Under the NON_NULL rule, this appears in JSON only when it was set.
     */
    private String error;

}
