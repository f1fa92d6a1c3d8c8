package com.valdador.pwfl.microsoft.graph.sharepoint;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for working with SharePoint site-relative path segments derived from web URLs.
 */
public final class SharePointPathSegments {

    private SharePointPathSegments() {
    }

    /**
     * Returns the URL-decoded path segments of {@code itemWebUrl} that lie below
     * {@code rootWebUrl} in the site hierarchy. For {@code itemWebUrl} that equals the root,
     * an empty list is returned.
     *
     * @param rootWebUrl Microsoft Graph drive root {@code webUrl}
     * @param itemWebUrl item or folder {@code webUrl} from the same drive
     * @return segments below the root, or {@code null} if inputs are blank or do not share a root prefix
     */
    public static List<String> relativeSegments(String rootWebUrl, String itemWebUrl) {
        // A blank input counts as "no shared root", so callers cannot tell it apart from a URL
        // outside the root; both yield null.
        if (StringUtils.isBlank(rootWebUrl) || StringUtils.isBlank(itemWebUrl)) {
            return null;
        }
        String root = normalize(rootWebUrl);
        String item = normalize(itemWebUrl);
        if (item.equals(root)) {
            return List.of();
        }
        // Requiring the trailing slash stops a sibling such as ".../Docs2" from matching root
        // ".../Docs".
        if (!item.startsWith(root + "/")) {
            return null;
        }
        String rawRoot = stripUrl(rootWebUrl);
        String rawItem = stripUrl(itemWebUrl);
        boolean encoded = rawItem.startsWith(rawRoot + "/");
        String relative = encoded ? rawItem.substring(rawRoot.length() + 1) : item.substring(root.length() + 1);
        List<String> segments = new ArrayList<>();
        // Empty pieces from doubled slashes are dropped, so "a//b" gives two segments, not three.
        for (String raw : relative.split("/")) {
            if (StringUtils.isNotBlank(raw)) {
                // Each segment is decoded on its own, so an encoded "%2F" cannot split a name in
                // two.
                segments.add(encoded ? decode(raw) : raw);
            }
        }
        return segments;
    }

    /**
     * Strips the fragment and trailing slashes, then URL-decodes, so encoded and decoded forms of
     * one URL compare equal. A query string is kept.
     */
    public static String normalize(String url) {
        return decode(stripUrl(url));
    }

    private static String stripUrl(String url) {
        String trimmed = url.trim();
        int hash = trimmed.indexOf('#');
        if (hash >= 0) {
            trimmed = trimmed.substring(0, hash);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Microsoft Graph returns {@code name} {@code "root"} for document library roots.
     * In those cases the final path segment of {@code webUrl} is the real library display name.
     */
    public static String folderDisplayName(String graphName, String webUrl) {
        if (StringUtils.isNotBlank(graphName) && !"root".equalsIgnoreCase(graphName.trim())) {
            return graphName;
        }
        String fromUrl = lastPathSegment(webUrl);
        if (StringUtils.isNotBlank(fromUrl)) {
            return fromUrl;
        }
        // Returns "" rather than null so callers always get a displayable string.
        return graphName != null ? graphName : "";
    }

    public static String lastPathSegment(String url) {
        if (StringUtils.isBlank(url)) {
            return "";
        }
        String normalized = normalize(url);
        int slash = normalized.lastIndexOf('/');
        // With no slash, or a slash as the last character, the whole normalized string is
        // returned.
        if (slash < 0 || slash >= normalized.length() - 1) {
            return normalized;
        }
        return normalized.substring(slash + 1);
    }

    private static String decode(String segment) {
        try {
            return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Malformed escapes such as a lone "%" leave the segment undecoded instead of failing
            // the whole path.
            return segment;
        }
    }
}
