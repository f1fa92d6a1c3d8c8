/*
 * Runs a Microsoft Graph search for driveItem resources under a SharePoint path, one page per
 * POST, and returns the hits that pass two filters. searchDriveItemsUnderPath drives the paging
 * loop: executeSearchPost builds and sends the path-scoped KQL request for an offset,
 * parseSearchPage turns the JSON into hits filtered by drive id, and matchesRootPath then drops
 * hits whose webUrl falls outside the root. Paging stops on a page with no driveItem resources,
 * when no container reports more results, or after MAX_PAGES pages. The only state shared across
 * calls is the static ObjectMapper and the RestTemplate built once per instance.
 */
package com.valdador.pwfl.microsoft.graph;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.microsoft.graph.sharepoint.SharePointDriveItemClassifier;
import com.valdador.pwfl.microsoft.graph.sharepoint.SharePointPathSegments;
import com.valdador.pwfl.microsoft.graph.sharepoint.SharePointSearchHit;
import com.valdador.pwfl.util.exception.ServiceException;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Klient Microsoft Graph Search ({@code POST /search/query}) — zwraca zasoby {@code driveItem}
 * pasujące do zapytania KQL (np. {@code path:"…"}), bez rekurencyjnego przechodzenia drzewa folderów.
 *
 * <p>Kontrola rozmiaru: {@link #PAGE_SIZE}. Limit stron: {@link #MAX_PAGES}.
 */
@Slf4j
@Component
public class MicrosoftGraphSearchClient {

    /**
     * Applied to every request by createRestTemplate: 5 seconds to connect and 60 seconds to wait
     * for a response.
     */
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    private static final String GRAPH_SEARCH_URL = "https://graph.microsoft.com/v1.0/search/query";
    /** Liczba elementów driveItem na jedną stronę wyników. */
    private static final int PAGE_SIZE = 500;
    /** Zabezpieczenie przed niekończącym się paginowaniem (max stron). */
    private static final int MAX_PAGES = 50;

    /**
     * Serializes the request payloads and parses the response bodies.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Built by a static method, so the static timeout constants are already set when this field is
     * initialized.
     */
    private final RestTemplate restTemplate = createRestTemplate();

    /**
     * Szuka plików i folderów pod podaną ścieżką (prefiks {@code rootWebUrl/*}).
     *
     * @param accessToken token dostępu Microsoft Graph
     * @param rootWebUrl  pełny URL katalogu głównego (filtr ścieżki / sanity check wyników)
     * @param driveId     id konkretnej biblioteki; pusty oznacza brak filtrowania po bibliotece
     * @return hity {@code driveItem} pod podaną ścieżką
     */
    public List<SharePointSearchHit> searchDriveItemsUnderPath(String accessToken, String rootWebUrl, String driveId) {
        List<SharePointSearchHit> allHits = new ArrayList<>();
        long startedAt = System.currentTimeMillis();

        // Offsets advance by PAGE_SIZE: page 0 uses from 0 and page 2 uses from 1000. The last
        // allowed page, 49, uses from 24500, so at most 25,000 positions are requested.
        for (int page = 0; page < MAX_PAGES; page++) {
            int from = page * PAGE_SIZE;
            String responseBody = executeSearchPost(accessToken, rootWebUrl, from);
            SearchPageParseResult pageResult = parseSearchPage(responseBody, driveId);

            // Checks the raw driveItem flag rather than the filtered list, so a page whose items
            // were all removed by the driveId filter does not stop paging early.
            if (!pageResult.hasRawDriveItemHits()) {
                break;
            }

            for (SharePointSearchHit hit : pageResult.hits()) {
                // Second filter, because the search can return items outside the requested path.
                if (matchesRootPath(hit, rootWebUrl)) {
                    allHits.add(hit);
                }
            }

            if (!pageResult.moreResultsAvailable()) {
                break;
            }

            // Reached only when the service still reports more results on the final allowed page,
            // since an earlier break would otherwise have ended the loop.
            if (page == MAX_PAGES - 1) {
                log.warn("SharePoint Search: osiągnięto limit bezpieczeństwa stron ({}) przy size={} — możliwe obcięcie wyników (root={})",
                        MAX_PAGES, PAGE_SIZE, rootWebUrl);
            }
        }

        log.debug("SharePoint Search: hity={}, {} ms", allHits.size(), System.currentTimeMillis() - startedAt);
        return allHits;
    }

    /**
     * Package-private. A blank body or an empty value array gives an empty result, which ends
     * paging; unparsable JSON raises ServiceException.
     */
    SearchPageParseResult parseSearchPage(String responseBody, String driveId) {
        if (StringUtils.isBlank(responseBody)) {
            return SearchPageParseResult.empty();
        }
        GraphSearchResponse response;
        try {
            response = OBJECT_MAPPER.readValue(responseBody, GraphSearchResponse.class);
        } catch (JsonProcessingException e) {
            throw new ServiceException("Nie udało się sparsować odpowiedzi Microsoft Graph Search API.", e);
        }

        if (response.getValue() == null || response.getValue().isEmpty()) {
            return SearchPageParseResult.empty();
        }

        List<SharePointSearchHit> hits = new ArrayList<>();
        boolean hasRawDriveItemHits = false;
        boolean moreResultsAvailable = false;

        for (GraphSearchResult searchResult : response.getValue()) {
            if (searchResult.getHitsContainers() == null) {
                continue;
            }
            for (GraphHitsContainer container : searchResult.getHitsContainers()) {
                // A null flag counts as false, and one true container is enough to request the
                // next page.
                if (Boolean.TRUE.equals(container.getMoreResultsAvailable())) {
                    moreResultsAvailable = true;
                }
                if (container.getHits() == null) {
                    continue;
                }
                for (GraphSearchHitItem hitItem : container.getHits()) {
                    GraphDriveItemResource resource = hitItem.getResource();
                    if (!isDriveItemResource(resource)) {
                        continue;
                    }
                    // Set before the drive filter, so it records that the page held driveItems
                    // even if none are kept.
                    hasRawDriveItemHits = true;
                    String hitDriveId = extractParentDriveId(resource);
                    // A blank driveId keeps every hit. Otherwise only an exact match is kept, so
                    // hits with no parent drive id are dropped.
                    if (!StringUtils.isNotBlank(driveId) || driveId.equals(hitDriveId)) {
                        hits.add(toSearchHit(resource, hitDriveId));
                    }
                }
            }
        }

        return new SearchPageParseResult(Collections.unmodifiableList(hits), hasRawDriveItemHits, moreResultsAvailable);
    }

    /**
     * Only HttpStatusCodeException is wrapped, with the response body added to the message; other
     * RestTemplate exceptions, such as timeouts, propagate unchanged.
     */
    private String executeSearchPost(String accessToken, String rootWebUrl, int from) {
        GraphSearchQueryRequest payload = GraphSearchQueryRequest.driveItemPathQuery(
                buildPathScopedQueryString(rootWebUrl), from, PAGE_SIZE);
        String body;
        try {
            body = OBJECT_MAPPER.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            throw new ServiceException("Nie udało się zbudować żądania Microsoft Graph Search API.", e);
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));

        try {
            String responseBody = restTemplate.postForObject(GRAPH_SEARCH_URL, new HttpEntity<>(body, headers), String.class);
            if (StringUtils.isBlank(responseBody)) {
                // Thrown inside the try but not caught by it, because it is not an
                // HttpStatusCodeException.
                throw new ServiceException("Pusta odpowiedź z Microsoft Graph Search API.");
            }
            return responseBody;
        } catch (HttpStatusCodeException e) {
            throw new ServiceException("Błąd podczas wykonywania żądania Microsoft Graph Search API: "
                    + e.getResponseBodyAsString(), e);
        }
    }

    /**
     * Mapowanie ścieżki SharePoint na KQL — {@code path:"…/*"}.
     */
    static String buildPathScopedQueryString(String rootWebUrl) {
        String pathPrefix = SharePointPathSegments.normalize(rootWebUrl);
        return "path:\"" + escapeKqlQuotedValue(pathPrefix) + "/*\"";
    }

    /**
     * Weryfikacja, czy wynik mieści się pod {@code rootWebUrl} (Graph Search może zwrócić szerszy zakres).
     * Bez {@code webUrl} po stronie trafienia pomijamy filtr.
     */
    static boolean matchesRootPath(SharePointSearchHit hit, String rootWebUrl) {
        // Missing data on either side is accepted rather than rejected.
        String webUrl = hit.webUrl();
        if (StringUtils.isBlank(webUrl)) {
            return true;
        }
        if (StringUtils.isBlank(rootWebUrl)) {
            return true;
        }
        String normalizedHit = SharePointPathSegments.normalize(webUrl);
        String normalizedRoot = SharePointPathSegments.normalize(rootWebUrl);
        return normalizedHit.equals(normalizedRoot) || normalizedHit.startsWith(normalizedRoot + "/");
    }

    /**
     * When an OData type is present, it decides alone. Without it, a resource counts as a
     * driveItem if it has a non-blank id and a non-null name.
     */
    private static boolean isDriveItemResource(GraphDriveItemResource resource) {
        if (resource == null) {
            return false;
        }
        if (StringUtils.isNotBlank(resource.getOdataType())) {
            return resource.getOdataType().contains("driveItem");
        }
        return StringUtils.isNotBlank(resource.getId()) && resource.getName() != null;
    }

    private static String extractParentDriveId(GraphDriveItemResource resource) {
        GraphParentReference parentReference = resource.getParentReference();
        return parentReference != null ? parentReference.getDriveId() : null;
    }

    /**
     * A null parent reference gives a null parent id, an unparsable timestamp stays null, and a
     * missing name becomes an empty string before folder classification.
     */
    private static SharePointSearchHit toSearchHit(GraphDriveItemResource resource, String driveId) {
        GraphParentReference parentReference = resource.getParentReference();
        String parentId = parentReference != null ? parentReference.getId() : null;

        OffsetDateTime lastModifiedDateTime = null;
        if (StringUtils.isNotBlank(resource.getLastModifiedDateTime())) {
            try {
                // OffsetDateTime.parse expects ISO-8601 text with an offset, such as
                // 2020-01-01T10:00:00Z.
                lastModifiedDateTime = OffsetDateTime.parse(resource.getLastModifiedDateTime());
            } catch (DateTimeParseException ignored) {
                // pozostaw null
            }
        }

        String lastModifiedByUser = null;
        if (resource.getLastModifiedBy() != null && resource.getLastModifiedBy().getUser() != null) {
            lastModifiedByUser = resource.getLastModifiedBy().getUser().getDisplayName();
        }

        String name = resource.getName() != null ? resource.getName() : "";
        return new SharePointSearchHit(
                resource.getId(),
                name,
                resource.getWebUrl(),
                SharePointDriveItemClassifier.isFolder(name, resource.getFolder() != null),
                parentId,
                driveId,
                lastModifiedDateTime,
                lastModifiedByUser
        );
    }

    /**
     * Escape cudzysłowów w wartości KQL.
     */
    private static String escapeKqlQuotedValue(String value) {
        // Adds a backslash before each double quote so the value stays inside the quoted KQL term:
        // a"b becomes a\"b.
        return value.replace("\"", "\\\"");
    }

    private static RestTemplate createRestTemplate() {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(CONNECT_TIMEOUT_MS);
        requestFactory.setReadTimeout(READ_TIMEOUT_MS);
        return new RestTemplate(requestFactory);
    }

    /**
     * Carries the filtered hits of one page together with the two flags the paging loop uses to
     * decide whether to continue.
     */
    record SearchPageParseResult(
            List<SharePointSearchHit> hits,
            boolean hasRawDriveItemHits,
            boolean moreResultsAvailable
    ) {

        static SearchPageParseResult empty() {
            // Both flags are false, so the caller's loop stops at the raw-hit check.
            return new SearchPageParseResult(List.of(), false, false);
        }
    }
}
