package com.valdador.pwfl.microsoft.graph.sharepoint;

import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Classifies SharePoint / OneDrive drive items as folders or files, falling back to the name
 * when the {@code folder} facet is absent.
 */
@NoArgsConstructor
public final class SharePointDriveItemClassifier {

    /**
     * @param name         display name or file name
     * @param hasFolderFacet true when the API response includes a {@code folder} facet
     * @return true when the folder facet is present or the name has no file extension
     */
    public static boolean isFolder(String name, boolean hasFolderFacet) {
        // When the facet is missing, a name without an extension is treated as a folder.
        if (hasFolderFacet) {
            return true;
        }
        return !hasFileExtension(name);
    }

    /** True when the name segment after the last dot looks like a file extension (not a mid-name dot). */
    static boolean hasFileExtension(String name) {
        if (StringUtils.isBlank(name)) {
            return false;
        }
        int dot = name.lastIndexOf('.');
        // Example: "a.pdf" has an extension; ".env" and "name." do not, because the dot is first
        // or last.
        return dot > 0 && dot < name.length() - 1;
    }
}
