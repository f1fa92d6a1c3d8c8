/*
 * Holds per-field display and behaviour settings, serialized to JSON with null properties left
 * out, so an unset value stays distinct from an explicit one. The static helpers never mutate
 * their argument; they resolve each setting against a null config or null property and fall back
 * to a fixed default. The normalize methods start from copyOf, force the three overridable flags
 * to false and then apply rules for their field kind. extractOverridableConfig,
 * mergeConfigWithOverride and hasOverridableValues treat editable, showInInstanceTable and
 * includeInInstanceName as the only overridable part.
 */
package com.valdador.pwfl.applications.appfield;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.valdador.pwfl.applications.appfield.enums.NestedDisplayMode;
import com.valdador.pwfl.applications.appfield.enums.ProcessButtonAfterCreateAction;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Pusty lub null config = wszystkie flagi domyślne.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApplicationFieldConfig {

    /**
     * Tri-state: null means unset and is read as true by isEditable, so only an explicit FALSE
     * makes the field read-only.
     */
    private Boolean editable;
    /**
     * Null is read as false; only an explicit TRUE enables it, for this flag and
     * includeInInstanceName alike.
     */
    private Boolean showInInstanceTable;
    private Boolean includeInInstanceName;
    private Long targetApplicationObjectId;
    /**
     * Null resolves to TABLE in readNestedDisplayMode and is written back as TABLE by
     * normalizeObjectFieldConfig.
     */
    private NestedDisplayMode nestedDisplayMode;

    /**
     * Dropped by normalizeObjectFieldConfig when the resolved display mode is FORM.
     */
    private List<Long> nestedTableColumnFieldIds;

    private FormCreatorLayout formCreator;

    private String groupKey;
    private String groupId;
    private Boolean collapsible;
    private Boolean collapsedByDefault;

    private String imageSrc;
    private Integer imageSize;

    private String processDefId;
    /**
     * Null resolves to STAY, both when read and in normalizeProcessButtonFieldConfig.
     */
    private ProcessButtonAfterCreateAction afterCreateAction;
    private List<ProcessButtonVariableMapping> variableMappings;

    /**
     * A null source yields an empty config rather than null, so callers can set properties on the
     * result straight away. Both lists are copied into new lists, so changes to the result's lists
     * do not reach the source. The variableMappings copy is unmodifiable and still shares its
     * mapping objects with the source.
     */
    public static ApplicationFieldConfig copyOf(ApplicationFieldConfig source) {
        if (source == null) {
            return new ApplicationFieldConfig();
        }
        return ApplicationFieldConfig.builder()
            .editable(source.getEditable())
            .showInInstanceTable(source.getShowInInstanceTable())
            .includeInInstanceName(source.getIncludeInInstanceName())
            .targetApplicationObjectId(source.getTargetApplicationObjectId())
            .nestedDisplayMode(source.getNestedDisplayMode())
            .nestedTableColumnFieldIds(source.getNestedTableColumnFieldIds() == null
                ? null : new ArrayList<>(source.getNestedTableColumnFieldIds()))
            .formCreator(FormCreatorLayout.copyOf(source.getFormCreator()))
            .groupKey(source.getGroupKey())
            .groupId(source.getGroupId())
            .collapsible(source.getCollapsible())
            .collapsedByDefault(source.getCollapsedByDefault())
            .imageSrc(source.getImageSrc())
            .imageSize(source.getImageSize())
            .processDefId(source.getProcessDefId())
            .afterCreateAction(source.getAfterCreateAction())
            .variableMappings(source.getVariableMappings() == null
                ? null : List.copyOf(source.getVariableMappings()))
            .build();
    }

    /**
     * Defaults to true, unlike the other boolean readers: null config → true, editable null →
     * true, TRUE → true, FALSE → false.
     */
    public static boolean isEditable(ApplicationFieldConfig config) {
        if (config == null) {
            return true;
        }
        return !Boolean.FALSE.equals(config.getEditable());
    }

    public static boolean isShowInInstanceTable(ApplicationFieldConfig config) {
        if (config == null) {
            return false;
        }
        return Boolean.TRUE.equals(config.getShowInInstanceTable());
    }

    public static boolean isIncludeInInstanceName(ApplicationFieldConfig config) {
        if (config == null) {
            return false;
        }
        return Boolean.TRUE.equals(config.getIncludeInInstanceName());
    }

    public static Long readTargetApplicationObjectId(ApplicationFieldConfig config) {
        if (config == null) {
            return null;
        }
        return config.getTargetApplicationObjectId();
    }

    /**
     * Returns TABLE when the config or its mode is null.
     */
    public static NestedDisplayMode readNestedDisplayMode(ApplicationFieldConfig config) {
        if (config != null && config.getNestedDisplayMode() != null) {
            return config.getNestedDisplayMode();
        }
        return NestedDisplayMode.TABLE;
    }

    /**
     * Returns an unmodifiable copy, or an empty list when nothing is set, so callers can iterate
     * without null checks. List.copyOf throws NullPointerException if the stored list holds a null
     * id.
     */
    public static List<Long> readNestedTableColumnFieldIds(ApplicationFieldConfig config) {
        if (config != null && config.getNestedTableColumnFieldIds() != null) {
            return List.copyOf(config.getNestedTableColumnFieldIds());
        }
        return List.of();
    }

    public static String readGroupKey(ApplicationFieldConfig config) {
        if (config == null) {
            return null;
        }
        return config.getGroupKey();
    }

    public static String readGroupId(ApplicationFieldConfig config) {
        if (config == null) {
            return null;
        }
        return config.getGroupId();
    }

    public static boolean isCollapsible(ApplicationFieldConfig config) {
        if (config == null) {
            return false;
        }
        return Boolean.TRUE.equals(config.getCollapsible());
    }

    public static boolean isCollapsedByDefault(ApplicationFieldConfig config) {
        if (config == null) {
            return false;
        }
        return Boolean.TRUE.equals(config.getCollapsedByDefault());
    }

    public static String readProcessDefId(ApplicationFieldConfig config) {
        if (config == null) {
            return null;
        }
        return config.getProcessDefId();
    }

    /**
     * Falls back to STAY when the config or its action is null.
     */
    public static ProcessButtonAfterCreateAction readAfterCreateAction(ApplicationFieldConfig config) {
        if (config != null && config.getAfterCreateAction() != null) {
            return config.getAfterCreateAction();
        }
        return ProcessButtonAfterCreateAction.STAY;
    }

    /**
     * Like readNestedTableColumnFieldIds, this gives an unmodifiable copy or an empty list, and it
     * throws on a null element.
     */
    public static List<ProcessButtonVariableMapping> readVariableMappings(ApplicationFieldConfig config) {
        if (config != null && config.getVariableMappings() != null) {
            return List.copyOf(config.getVariableMappings());
        }
        return List.of();
    }

    /**
     * Besides forcing the three flags to false, this clears groupId on the copy; every other
     * setting, groupKey included, is kept.
     */
    public static ApplicationFieldConfig normalizeGroupFieldConfig(ApplicationFieldConfig config) {
        ApplicationFieldConfig result = copyOf(config);
        result.setEditable(Boolean.FALSE);
        result.setShowInInstanceTable(Boolean.FALSE);
        result.setIncludeInInstanceName(Boolean.FALSE);
        result.setGroupId(null);
        return result;
    }

    /**
     * Trims the path and treats a blank one as absent: "  a.png " → "a.png", "   " → null.
     */
    public static String readImageSrc(ApplicationFieldConfig config) {
        if (config != null && config.getImageSrc() != null) {
            String trimmed = config.getImageSrc().trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
        return null;
    }

    public static Integer readImageSize(ApplicationFieldConfig config) {
        if (config == null) {
            return null;
        }
        return config.getImageSize();
    }

    /**
     * Only the three overridable flags change; image settings pass through unchanged.
     */
    public static ApplicationFieldConfig normalizeImageFieldConfig(ApplicationFieldConfig config) {
        ApplicationFieldConfig result = copyOf(config);
        result.setEditable(Boolean.FALSE);
        result.setShowInInstanceTable(Boolean.FALSE);
        result.setIncludeInInstanceName(Boolean.FALSE);
        return result;
    }

    public static ApplicationFieldConfig normalizeUserAvatarFieldConfig(ApplicationFieldConfig config) {
        ApplicationFieldConfig result = copyOf(config);
        result.setEditable(Boolean.FALSE);
        result.setShowInInstanceTable(Boolean.FALSE);
        result.setIncludeInInstanceName(Boolean.FALSE);
        return result;
    }

    /**
     * Stores the STAY default explicitly, so the serialized config carries an afterCreateAction
     * even when none was given. The mappings list ends up unmodifiable.
     */
    public static ApplicationFieldConfig normalizeProcessButtonFieldConfig(ApplicationFieldConfig config) {
        ApplicationFieldConfig result = copyOf(config);
        result.setEditable(Boolean.FALSE);
        result.setShowInInstanceTable(Boolean.FALSE);
        result.setIncludeInInstanceName(Boolean.FALSE);
        if (result.getAfterCreateAction() == null) {
            result.setAfterCreateAction(ProcessButtonAfterCreateAction.STAY);
        }
        if (result.getVariableMappings() != null) {
            result.setVariableMappings(List.copyOf(result.getVariableMappings()));
        }
        return result;
    }

    /**
     * Keeps only the three overridable flags and drops every other property. A flag that is null
     * stays null, so it does not count as overridden. A null config gives an empty config.
     */
    public static ApplicationFieldConfig extractOverridableConfig(ApplicationFieldConfig config) {
        ApplicationFieldConfig result = new ApplicationFieldConfig();
        if (config == null) {
            return result;
        }
        if (config.getEditable() != null) {
            result.setEditable(config.getEditable());
        }
        if (config.getShowInInstanceTable() != null) {
            result.setShowInInstanceTable(config.getShowInInstanceTable());
        }
        if (config.getIncludeInInstanceName() != null) {
            result.setIncludeInInstanceName(config.getIncludeInInstanceName());
        }
        return result;
    }

    /**
     * Unlike extractOverridableConfig, this resolves defaults into explicit values. A null config
     * becomes editable=true, showInInstanceTable=false, includeInInstanceName=false.
     */
    public static ApplicationFieldConfig snapshotOverridableConfig(ApplicationFieldConfig config) {
        return ApplicationFieldConfig.builder()
            .editable(isEditable(config))
            .showInInstanceTable(isShowInInstanceTable(config))
            .includeInInstanceName(isIncludeInInstanceName(config))
            .build();
    }

    /**
     * All three flags are explicit false, the same values normalizeObjectFieldConfig forces.
     */
    public static ApplicationFieldConfig objectFieldOverridableDefaults() {
        return ApplicationFieldConfig.builder()
            .editable(false)
            .showInInstanceTable(false)
            .includeInInstanceName(false)
            .build();
    }

    /**
     * The FORM check runs before the null mode is filled in, and readNestedDisplayMode reads null
     * as TABLE, so a config with no mode keeps its column ids. Example: mode FORM with columns
     * [3,5] → columns null; mode null with [3,5] → mode TABLE with [3,5] kept.
     */
    public static ApplicationFieldConfig normalizeObjectFieldConfig(ApplicationFieldConfig config) {
        ApplicationFieldConfig result = copyOf(config);
        result.setEditable(false);
        result.setShowInInstanceTable(false);
        result.setIncludeInInstanceName(false);
        if (readNestedDisplayMode(result) == NestedDisplayMode.FORM) {
            result.setNestedTableColumnFieldIds(null);
        }
        if (result.getNestedDisplayMode() == null) {
            result.setNestedDisplayMode(NestedDisplayMode.TABLE);
        }
        return result;
    }

    /**
     * Works on a copy of the base, so neither argument is changed. Only the override's non-null
     * flags replace base values, so an explicit FALSE wins over a base TRUE and a null leaves the
     * base value alone. Every other override property is ignored. Example: base editable=TRUE,
     * override editable=FALSE → merged editable=FALSE.
     */
    public static ApplicationFieldConfig mergeConfigWithOverride(ApplicationFieldConfig baseConfig, ApplicationFieldConfig overrideConfig) {
        ApplicationFieldConfig merged = copyOf(baseConfig);
        if (overrideConfig == null) {
            return merged;
        }
        if (overrideConfig.getEditable() != null) {
            merged.setEditable(overrideConfig.getEditable());
        }
        if (overrideConfig.getShowInInstanceTable() != null) {
            merged.setShowInInstanceTable(overrideConfig.getShowInInstanceTable());
        }
        if (overrideConfig.getIncludeInInstanceName() != null) {
            merged.setIncludeInInstanceName(overrideConfig.getIncludeInInstanceName());
        }
        return merged;
    }

    /**
     * True as soon as any of the three flags is explicitly set, even to false. Other properties do
     * not count, so a config with only groupKey set gives false.
     */
    public static boolean hasOverridableValues(ApplicationFieldConfig config) {
        if (config == null) {
            return false;
        }
        return config.getEditable() != null
            || config.getShowInInstanceTable() != null
            || config.getIncludeInInstanceName() != null;
    }
}
