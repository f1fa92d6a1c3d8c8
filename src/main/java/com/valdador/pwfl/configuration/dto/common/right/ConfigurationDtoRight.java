package com.valdador.pwfl.configuration.dto.common.right;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: right.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoRight extends ConfigurationDtoConfigObject {

    private String resourceId;
    private boolean group;
    private String level;
    private Integer type;

    private static final String DOC_CLASSES_SEGMENT = "docclasses";
    private static final String LINKS_SEGMENT = "links";

    /**
     * A system right is a right of the "system" tree that names no single document class or link
     * (their levels are "system.archive.docclasses.{id}..." and "system.archive.links.{id}...").
     */
    public static boolean isSystemRight(String level) {
        if (level == null || !level.toLowerCase().startsWith("system")) {
            return false;
        }
        return !isObjectLevel(level, DOC_CLASSES_SEGMENT) && !isObjectLevel(level, LINKS_SEGMENT);
    }

    /**
     * True when the fourth segment of a document class level is the given class id.
     */
    public static boolean levelContainsDocClass(String level, Long docClassId) {
        return isObjectLevel(level, DOC_CLASSES_SEGMENT) && segments(level)[3].equals(String.valueOf(docClassId));
    }

    public static boolean levelContainsLink(String level, Long linkId) {
        return isObjectLevel(level, LINKS_SEGMENT) && segments(level)[3].equals(String.valueOf(linkId));
    }

    /**
     * True when one segment after the root ones is the process definition id.
     */
    public static boolean levelContainsProcess(String level, String processDefId) {
        if (level == null || processDefId == null) {
            return false;
        }
        String[] segments = segments(level);
        for (int i = 2; i < segments.length; i++) {
            if (segments[i].equalsIgnoreCase(processDefId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isObjectLevel(String level, String objectSegment) {
        if (level == null) {
            return false;
        }
        String[] segments = segments(level);
        return segments.length > 3 && segments[2].equalsIgnoreCase(objectSegment);
    }

    private static String[] segments(String level) {
        return org.apache.commons.lang3.StringUtils.splitByWholeSeparator(level, ".");
    }
}
