/*
 * Converts variable display rules (icon, colors, matched values, display type and format) between
 * entity and DTO form. Toward the DTO, it also builds a readable label for the rule's metadata.
 * Toward the entity, it takes icon bytes from the DTO or else reads them from an image file. For
 * that file it resolves a placeholder in the path, maps the path through the servlet context and
 * refuses files outside the application root.
 */
package com.valdador.pwfl.configuration.converters.view;

import com.valdador.pwfl.SystemContext;
import com.valdador.pwfl.config.Environment;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariableDistinguish;
import com.valdador.pwfl.distinction.VariableDistinguishDisplayFormat;
import com.valdador.pwfl.distinction.VariableDistinguishDisplayType;
import com.valdador.pwfl.distinction.VariableDistinguishTable;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.support.distinction.DistinctionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationDtoViewVariableDistinguishConverter {
    private static final Logger log = LoggerFactory.getLogger(ConfigurationDtoViewVariableDistinguishConverter.class);

    public static List<ConfigurationDtoViewVariableDistinguish> convertToDto(List<VariableDistinguishTable> viewDistinguish) {
        return viewDistinguish.stream()
                .map(ConfigurationDtoViewVariableDistinguishConverter::convertToDto)
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoViewVariableDistinguish convertToDto(VariableDistinguishTable viewDistinguish) {
        ConfigurationDtoViewVariableDistinguish dto = new ConfigurationDtoViewVariableDistinguish();
        dto.setIcon(viewDistinguish.getIcon());
        dto.setColor(viewDistinguish.getColor());
        dto.setBackgroundColor(viewDistinguish.getBackgroundColor());
        dto.setVariableId(viewDistinguish.getVariableId());
        dto.setVariableName(viewDistinguish.getVariableName());
        // Type and format reach the DTO as alias text, or an empty string when unset;
        // convertToEntity turns the text back through fromString.
        dto.setVariableViewType(viewDistinguish.getVariableViewType() != null ? viewDistinguish.getVariableViewType().getAlias() : "");
        dto.setVariableFormat(viewDistinguish.getVariableFormat() != null ? viewDistinguish.getVariableFormat().getAlias() : "");
        dto.setVariableValue(viewDistinguish.getVariableValue());
        dto.setVariableValue2(viewDistinguish.getVariableValue2());
        dto.getMetadata().setDisplayValue(getDistinguishDisplayName(viewDistinguish));
        return dto;
    }

    public static List<VariableDistinguishTable> convertToEntity(List<ConfigurationDtoViewVariableDistinguish> dto) {
        return dto.stream()
                .map(ConfigurationDtoViewVariableDistinguishConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    public static VariableDistinguishTable convertToEntity(ConfigurationDtoViewVariableDistinguish dto) {
        VariableDistinguishTable variableDistinguish = new VariableDistinguishTable();
        String resolvedPath = resolvePath(dto.getImagePath());
        // Icon bytes already on the DTO take precedence; the image path is used only when they are
        // null and the resolved path is not blank.
        if (dto.getIcon() != null) {
            variableDistinguish.setIcon(dto.getIcon());
        } else if (StringUtils.isNotBlank(resolvedPath)) {
            // getRealPath maps the web path to a file on disk and returns null when the container
            // cannot do so; backslashes become forward slashes before the Path is built.
            String realPath = SystemContext.get().getServletContext().getRealPath(resolvedPath);
            Path path = realPath != null ? Paths.get(realPath.replace("\\", "/")) : null;
            // Unmappable paths, files outside the root and missing files are only logged and leave
            // the icon unset, whereas a read failure aborts the conversion with a
            // ServiceException.
            if (path == null) {
                log.info("File with given path cannot be mapped to the filesystem: " + resolvedPath);
            } else if (!isInsideApplicationRoot(path)) {
                log.info("File with given path is outside of the application directory: " + path);
            } else if (Files.exists(path)) {
                try (InputStream inputStream = Files.newInputStream(path)) {
                    variableDistinguish.setIcon(inputStream.readAllBytes());
                } catch (IOException e) {
                    throw new ServiceException(e);
                }
            } else {
                log.info("File with given path does not exist: " + path);
            }
        }
        variableDistinguish.setColor(dto.getColor());
        variableDistinguish.setBackgroundColor(dto.getBackgroundColor());
        variableDistinguish.setVariableId(dto.getVariableId());
        variableDistinguish.setVariableName(dto.getVariableName());
        variableDistinguish.setVariableViewType(VariableDistinguishDisplayType.fromString(dto.getVariableViewType()));
        variableDistinguish.setVariableFormat(VariableDistinguishDisplayFormat.fromString(dto.getVariableFormat()));
        variableDistinguish.setVariableValue(dto.getVariableValue());
        variableDistinguish.setVariableValue2(dto.getVariableValue2());
        return variableDistinguish;
    }

    private static String getDistinguishDisplayName(VariableDistinguishTable viewDistinguish) {
        // The label starts with the variable name, or is empty when that is blank, and each later
        // non-blank part is appended after " - ". If the name is "status", the value reads "open"
        // after formatting, the color is "red" and there is no view type or format, the label is
        // "status - open - red".
        StringBuilder name = new StringBuilder(StringUtils.isNoneBlank(viewDistinguish.getVariableName()) ? viewDistinguish.getVariableName() : "");
        if (StringUtils.isNotBlank(viewDistinguish.getVariableValue())) {
            try {
                // The return value is not used, so any effect reaches the label only through the
                // entity passed in the list; the value is read after this call.
                DistinctionUtil.formatConditionsToDisplay(Collections.singletonList(viewDistinguish));
            } catch (IOException e) {
                // formatting failure is ignored; the unformatted values are used
            }
            // Literal "[/br]" markers are removed, so "a[/br]b" becomes "ab".
            name.append(" - ").append(viewDistinguish.getVariableValue().replace("[/br]", ""));
        }
        // These two parts come from getViewVariableViewType and getViewVariableFormat, which are
        // separate getters from the variableViewType and variableFormat copied in convertToDto.
        if (StringUtils.isNotBlank(viewDistinguish.getViewVariableViewType())) {
            name.append(" - ").append(viewDistinguish.getViewVariableViewType());
        }
        if (StringUtils.isNotBlank(viewDistinguish.getViewVariableFormat())) {
            name.append(" - ").append(viewDistinguish.getViewVariableFormat());
        }
        if (StringUtils.isNotBlank(viewDistinguish.getColor())) {
            name.append(" - ").append(viewDistinguish.getColor());
        }
        return name.toString();
    }

    private static boolean isInsideApplicationRoot(Path path) {
        // When the servlet context cannot map "/" to disk, this returns false, so no image file is
        // read at all.
        String rootPath = SystemContext.get().getServletContext().getRealPath("/");
        if (rootPath == null) {
            return false;
        }
        Path root = Paths.get(rootPath.replace("\\", "/")).toAbsolutePath().normalize();
        // Both sides are made absolute and normalized, so ".." segments cannot climb past the
        // root. Path.startsWith compares whole name elements: with root /app, /app/img/a.png is
        // inside but /app2/a.png is not.
        return path.toAbsolutePath().normalize().startsWith(root);
    }

    private static String resolvePath(ConfigurationDtoEditableProperty distinguishPath) {
        // A missing property or value gives "", which the caller's blank check treats as no image
        // path.
        if (distinguishPath == null || distinguishPath.getValue() == null) {
            return "";
        }
        String pathValue = distinguishPath.getValue().trim();
        if (StringUtils.isNotBlank(pathValue)) {
            // Replaces the {plusworkflow.home} placeholder with the environment value and turns
            // backslashes into forward slashes; with home /srv/h, "{plusworkflow.home}\img\a.png"
            // becomes "/srv/h/img/a.png".
            String path = pathValue.replace("{plusworkflow.home}", Environment.get("plusworkflow.home"));
            return path.replaceAll("\\\\", "/");
        }
        return pathValue;
    }
}
