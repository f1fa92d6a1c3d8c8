/*
 * Exports process settings one for one, keeping task type name, field name and value. The field
 * name serves as display value, the list keeps the input order, and only the export direction
 * exists here.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessSetting;
import com.valdador.pwfl.workflow.process.ProcessData;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Converts the settings (process data) of a process; the process itself is given by the importer.
 */
public class ConfigurationDtoProcessSettingConverter {

    public static List<ConfigurationDtoProcessSetting> convertToDto(List<ProcessData> settings) {
        return settings.stream()
                .map(ConfigurationDtoProcessSettingConverter::convertToDto)
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoProcessSetting convertToDto(ProcessData setting) {
        ConfigurationDtoProcessSetting dto = new ConfigurationDtoProcessSetting();
        dto.getMetadata().setDisplayValue(setting.getProcessFieldName());
        // The row's process is not copied, so each DTO holds just these three values.
        dto.setTaskTypeName(setting.getTaskTypeName());
        dto.setProcessFieldName(setting.getProcessFieldName());
        dto.setProcessFieldValue(setting.getProcessFieldValue());
        return dto;
    }
}
