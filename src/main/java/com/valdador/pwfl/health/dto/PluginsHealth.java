package com.valdador.pwfl.health.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.valdador.pwfl.health.HealthStatusEnum;

import java.util.List;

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
public class PluginsHealth {
    private HealthStatusEnum status;
    private List<PluginInfo> plugins;
    private List<PluginInfo> brokenPlugins;
    private String error;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PluginInfo {
        private String name;
        private String key;
        private String version;
        private String status;
    }
}
