package com.valdador.pwfl.configuration.dto.view;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: view variable distinguish.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoViewVariableDistinguish extends ConfigurationDtoConfigObject {

    private String variableId;
    private String variableName;
    private String variableViewType;
    private String variableFormat;
    private String variableValue;
    private String variableValue2;
    private String color;
    private String backgroundColor;
    private byte[] icon;
    private ConfigurationDtoEditableProperty imagePath;

    /**
     * The icon carried in the transfer, or else the content of the image file at the given path;
     * null when neither exists.
     */
    public byte[] getIcon(String imageFilePath) {
        if (icon != null || imageFilePath == null || imageFilePath.isBlank()) {
            return icon;
        }
        java.nio.file.Path path = java.nio.file.Paths.get(imageFilePath);
        if (!java.nio.file.Files.isRegularFile(path)) {
            return null;
        }
        try {
            return java.nio.file.Files.readAllBytes(path);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
