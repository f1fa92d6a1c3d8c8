package com.valdador.pwfl.microsoft.graph.sharepoint;

import com.valdador.pwfl.microsoft.graph.exceptions.GraphExceptionCode;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Pure helpers for the SharePoint share-link fallback.
 *
 * <p>Provides e.g. URL classification,
 * extracting the SharePoint site name, and recognizing document library
 * {@code /Forms/AllItems.aspx} URLs. No Graph calls; deterministic.
 */
public final class SharePointShareLinkSupport {

    /**
     * The classes of share-link URL shapes the fallback distinguishes. Enumerated here so
     * regexes used in {@link #classify(String)} and {@link #extractSiteName(String)} stay
     * documented at one place.
     */
    public enum Kind {
        OPAQUE_FOLDER_SHARE,      // https://<tenant>.sharepoint.com/:f:/s/<site>/<token>[?...]
        PATHFUL_FOLDER_SHARE,     // https://<host>/:f:/r/sites/<site>/Shared%20Documents/...
        OTHER                     // recognizable URL but not folder-share shaped
    }

    private static final Pattern OPAQUE_FOLDER =
            Pattern.compile("(?i)^https?://[^/]+/:f:/s/([^/?#]+)/");
    private static final Pattern PATHFUL_FOLDER =
            Pattern.compile("(?i)^https?://([^/]+)/:f:/r/(sites/[^?#]+)");
    private static final Pattern SITES_SEGMENT =
            Pattern.compile("(?i)/sites/([^/?#]+)");
    /** Suffix of a document-library "AllItems" page URL. */
    private static final Pattern ALL_ITEMS_SUFFIX =
            Pattern.compile("(?i)/Forms/AllItems\\.aspx$");

    private SharePointShareLinkSupport() {
    }

    /**
     * True when {@code code} is Microsoft Graph's access-denied error code (case-insensitive).
     */
    public static boolean isAccessDeniedCode(String code) {
        // A null code yields false, since the constant is the receiver of equalsIgnoreCase.
        return GraphExceptionCode.ACCESS_DENIED.getCode().equalsIgnoreCase(code);
    }

    public static Kind classify(String url) {
        if (StringUtils.isBlank(url)) {
            return Kind.OTHER;
        }
        // The opaque pattern is tested first; a URL matching both shapes is classified as opaque.
        if (OPAQUE_FOLDER.matcher(url).find()) {
            return Kind.OPAQUE_FOLDER_SHARE;
        }
        if (PATHFUL_FOLDER.matcher(url).find()) {
            return Kind.PATHFUL_FOLDER_SHARE;
        }
        return Kind.OTHER;
    }

    public static Optional<String> extractSiteName(String url) {
        if (StringUtils.isBlank(url)) {
            return Optional.empty();
        }
        Matcher opaque = OPAQUE_FOLDER.matcher(url);
        if (opaque.find()) {
            return Optional.of(opaque.group(1));
        }
        // This fallback finds "/sites/<name>" anywhere in the URL, so pathful shares and plain
        // site URLs also yield a site name.
        Matcher sites = SITES_SEGMENT.matcher(url);
        if (sites.find()) {
            return Optional.of(sites.group(1));
        }
        return Optional.empty();
    }

    /**
     * True when {@code url} is an opaque or pathful folder share link.
     */
    public static boolean isShareLinkFallbackCandidate(String url) {
        Kind kind = classify(url);
        return kind == Kind.OPAQUE_FOLDER_SHARE || kind == Kind.PATHFUL_FOLDER_SHARE;
    }

    /**
     * True when {@code directoryUrl} and {@code libraryAllItemsUrl} point at the same
     * document library, comparing them case-insensitively and URL-decoded, ignoring
     * fragment, query string, trailing slashes and a {@code /Forms/AllItems.aspx} suffix.
     */
    public static boolean isSameSiteDocumentLibraryUrl(String directoryUrl, String libraryAllItemsUrl) {
        if (StringUtils.isBlank(directoryUrl) || StringUtils.isBlank(libraryAllItemsUrl)) {
            return false;
        }
        return libraryIdentityKey(directoryUrl).equals(libraryIdentityKey(libraryAllItemsUrl));
    }

    private static String libraryIdentityKey(String url) {
        // Fragment and query are dropped before decoding, so an encoded "%23" or "%3F" in the path
        // is not mistaken for a delimiter.
        String withoutFragment = url.split("#")[0].split("\\?")[0].trim();
        while (withoutFragment.endsWith("/")) {
            withoutFragment = withoutFragment.substring(0, withoutFragment.length() - 1);
        }
        // The suffix is removed before decoding and lowercasing. The pattern is case-insensitive,
        // so casing of "/Forms/AllItems.aspx" does not matter.
        withoutFragment = ALL_ITEMS_SUFFIX.matcher(withoutFragment).replaceFirst("");
        try {
            withoutFragment = URLDecoder.decode(withoutFragment, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
        }
        // Locale.ROOT keeps lowercasing independent of the server locale, for example the Turkish
        // dotless i.
        return withoutFragment.toLowerCase(Locale.ROOT);
    }

    /**
     * Builds the canonical {@code .../Shared Documents/Forms/AllItems.aspx} URL for the
     * SharePoint site matched in {@code url}, or empty when no site can be inferred.
     */
    public static Optional<String> buildSiteDocumentLibraryAllItemsUrl(String url) {
        Optional<String> site = extractSiteName(url);
        if (site.isEmpty()) {
            return Optional.empty();
        }
        try {
            // Only the fragment is cut off before parsing. URI.create throws
            // IllegalArgumentException on illegal characters such as raw spaces, which gives an
            // empty result.
            URI uri = URI.create(url.split("#")[0]);
            String host = uri.getScheme() + "://" + uri.getHost();
            // The site name is taken as matched, still URL-encoded, and the library path is always
            // "Shared Documents".
            return Optional.of(host + "/sites/" + site.get()
                    + "/Shared%20Documents/Forms/AllItems.aspx");
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Constructs a regular SharePoint web URL from a pathful folder share ({@code /:f:/r/sites/...}):
     * <pre>
     *   https://tenant.sharepoint.com/:f:/r/sites/Site/Shared%20Documents/Folder
     *   →
     *   https://tenant.sharepoint.com/sites/Site/Shared%20Documents/Folder
     * </pre>
     *
     * @return the equivalent canonical folder URL, or empty when {@code url} is not
     *         a pathful folder share.
     */
    public static Optional<String> buildPathfulFolderWebUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return Optional.empty();
        }
        Matcher m = PATHFUL_FOLDER.matcher(url);
        if (!m.find()) {
            return Optional.empty();
        }
        String host = m.group(1);
        String pathAfterR = m.group(2);
        // Only http and https can match the pattern, so any other prefix means https. The host
        // keeps its original case from the match.
        String scheme = url.toLowerCase().startsWith("http://") ? "http" : "https";
        // Group 2 stops at "?" or "#", so the query and fragment of the share link are not carried
        // over.
        return Optional.of(scheme + "://" + host + "/" + pathAfterR);
    }

    /**
     * Returns a copy of {@code url} with the {@code #fragment} always removed and, when the
     * URL path ends with {@code /Forms/AllItems.aspx}, also with the entire {@code ?query} string.
     */
    public static String sanitizeUrlForGraphShares(String url) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        // A limit of 2 keeps any later "#" or "?" characters inside the discarded tail instead of
        // splitting further.
        String withoutFragment = url.split("#", 2)[0];
        String pathOnly = withoutFragment.split("\\?", 2)[0];
        // The query is dropped only for AllItems page URLs; for any other URL it is kept.
        if (ALL_ITEMS_SUFFIX.matcher(pathOnly).find()) {
            return pathOnly;
        }
        return withoutFragment;
    }

}
