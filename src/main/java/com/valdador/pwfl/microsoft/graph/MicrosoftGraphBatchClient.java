/*
 * Lists the children of many Microsoft Graph drive folders at once by packing up to 20 GET
 * sub-requests into each POST to the JSON batch endpoint. fetchDriveItemChildren first requests
 * page one for every folder. It then keeps batching the returned @odata.nextLink URLs until no
 * response carries one, merging every page into a single map keyed by parent folder ID. Each batch
 * goes through executeBatchGet, which retries sub-requests answered with 429, and
 * executeBatchPost, which retries a 429 on the whole POST; both sleep for the Retry-After time
 * first. Throttle flags travel back in BatchFetchResult so one AdaptiveBatchConcurrency per call
 * can lower how many batches later waves send together.
 */
package com.valdador.pwfl.microsoft.graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.graph.logger.DefaultLogger;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.serializer.DefaultSerializer;
import com.microsoft.graph.serializer.ISerializer;
import com.valdador.pwfl.microsoft.graph.exceptions.GraphBatchResponseException;
import com.valdador.pwfl.util.ThreadPoolExecutor;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Klient Microsoft Graph API $batch oparty na Springowym RestTemplate.
 * Wysyła żądania HTTP bezpośrednio do /v1.0/$batch.
 */
@Slf4j
@Component
public class MicrosoftGraphBatchClient {

    /**
     * Caps each batch payload at 20 sub-requests, the Graph JSON batching limit; partition uses
     * it, so 45 folder IDs become chunks of 20, 20 and 5.
     */
    private static final int MAX_REQUESTS_PER_BATCH = 20;
    /** Początkowa liczba równoległych żądań $batch do Graph API. */
    static final int MAX_CONCURRENT_BATCHES = 1;
    /** Minimalna liczba równoległych żądań $batch. */
    static final int MIN_CONCURRENT_BATCHES = 1;
    /**
     * Serves two retry budgets: executeBatchGet makes up to 4 passes (attempt 0 to 3) for
     * per-response 429s, and executeBatchPost retries a whole-POST 429 up to 3 times.
     */
    private static final int MAX_BATCH_RETRIES = 3;
    /**
     * Fallback wait when Retry-After is absent, blank or not numeric; it is also the starting
     * maximum in parseBatchResponseBody, so a batch-level wait is never under 2 seconds.
     */
    private static final int DEFAULT_RETRY_AFTER_SECONDS = 2;
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final String GRAPH_BATCH_URL = "https://graph.microsoft.com/v1.0/$batch";
    /**
     * Next-page links come back as absolute URLs; toRelativeGraphUrl strips this prefix because a
     * batch sub-request url is given relative to the API version root.
     */
    private static final String GRAPH_API_PREFIX = "https://graph.microsoft.com/v1.0";

    private final RestTemplate restTemplate;
    /**
     * Turns each raw JSON element from a response's value array into a DriveItem model.
     */
    private final ISerializer serializer;

    /**
     * Builds one RestTemplate and serializer per instance, shared by every call and worker thread
     * using this component.
     */
    public MicrosoftGraphBatchClient() {
        this.restTemplate = createRestTemplate();
        this.serializer = new DefaultSerializer(new DefaultLogger());
    }

    /**
     * Zwraca zawartość folderów (pliki i podfoldery) pogrupowaną po ID folderu nadrzędnego.
     * Dla folderów z większą liczbą elementów niż limit strony automatycznie
     * dociąga kolejne strony wskazane przez @odata.nextLink.
     */
    public Map<String, List<DriveItem>> fetchDriveItemChildren(
            String accessToken,
            String driveId,
            Collection<String> folderIds,
            String selectFields
    ) {
        // Insertion order follows the order in which each folder's first page is merged; null or
        // empty input returns this empty map without any HTTP call.
        Map<String, List<DriveItem>> childrenByFolderId = new LinkedHashMap<>();
        if (folderIds == null || folderIds.isEmpty()) {
            return childrenByFolderId;
        }

        List<String> folderIdList = new ArrayList<>(folderIds);
        List<PendingPageRequest> pendingPages = new ArrayList<>();
        // One tracker spans the whole call, so a throttle during the first-page phase also limits
        // parallelism in the next-page rounds.
        AdaptiveBatchConcurrency concurrency = new AdaptiveBatchConcurrency();

        fetchChildrenBatches(accessToken, driveId, folderIdList, selectFields, childrenByFolderId, pendingPages, concurrency);

        while (!pendingPages.isEmpty()) {
            // The list is copied and cleared before each round because fetchNextPageBatches
            // appends newly found links to it; the loop ends only when a round produces no
            // nextLink.
            List<PendingPageRequest> currentPages = new ArrayList<>(pendingPages);
            pendingPages.clear();
            fetchNextPageBatches(accessToken, currentPages, childrenByFolderId, pendingPages, concurrency);
        }

        return childrenByFolderId;
    }

    private void fetchChildrenBatches(
            String accessToken,
            String driveId,
            List<String> folderIds,
            String selectFields,
            Map<String, List<DriveItem>> childrenByFolderId,
            List<PendingPageRequest> pendingPages,
            AdaptiveBatchConcurrency concurrency
    ) {
        // Folder IDs are used as the sub-request ids, which lets each batch response be matched
        // back to its folder.
        List<List<String>> folderIdChunks = partition(folderIds, MAX_REQUESTS_PER_BATCH);
        runChunkWaves(
                folderIdChunks,
                folderIdChunk -> fetchChildrenBatch(accessToken, driveId, folderIdChunk, selectFields),
                childrenByFolderId,
                pendingPages,
                concurrency
        );
    }

    /**
     * Fills a fresh local map and list rather than the caller's, so it can run on a worker thread;
     * runChunkWaves merges the results afterwards on the calling thread.
     */
    private BatchFetchResult fetchChildrenBatch(
            String accessToken,
            String driveId,
            List<String> folderIds,
            String selectFields
    ) {
        Map<String, List<DriveItem>> childrenByFolderId = new LinkedHashMap<>();
        List<PendingPageRequest> pendingPages = new ArrayList<>();
        boolean encounteredThrottle = executeBatchGet(
                accessToken,
                buildChildrenRequests(driveId, folderIds, selectFields),
                childrenByFolderId,
                pendingPages
        );
        return new BatchFetchResult(childrenByFolderId, pendingPages, encounteredThrottle);
    }

    private void fetchNextPageBatches(
            String accessToken,
            List<PendingPageRequest> pendingPages,
            Map<String, List<DriveItem>> childrenByFolderId,
            List<PendingPageRequest> nextPendingPages,
            AdaptiveBatchConcurrency concurrency
    ) {
        List<List<PendingPageRequest>> pendingPageChunks = partition(pendingPages, MAX_REQUESTS_PER_BATCH);
        runChunkWaves(
                pendingPageChunks,
                pendingPageChunk -> fetchNextPageBatch(accessToken, pendingPageChunk),
                childrenByFolderId,
                nextPendingPages,
                concurrency
        );
    }

    /**
     * Same shape as fetchChildrenBatch, but sends the stored relative next-page URLs, each under
     * its folder ID as sub-request id.
     */
    private BatchFetchResult fetchNextPageBatch(String accessToken, List<PendingPageRequest> pendingPages) {
        Map<String, List<DriveItem>> childrenByFolderId = new LinkedHashMap<>();
        List<PendingPageRequest> nextPendingPages = new ArrayList<>();
        boolean encounteredThrottle = executeBatchGet(
                accessToken,
                buildNextPageRequests(pendingPages),
                childrenByFolderId,
                nextPendingPages
        );
        return new BatchFetchResult(childrenByFolderId, nextPendingPages, encounteredThrottle);
    }

    /**
     * Wykonuje żądania $batch w falach ograniczonych bieżącym limitem współbieżności
     * i scala wyniki na wątku wywołującym (bez współdzielenia map i list).
     */
    private <T> void runChunkWaves(
            List<T> chunks,
            Function<T, BatchFetchResult> mapper,
            Map<String, List<DriveItem>> childrenByFolderId,
            List<PendingPageRequest> pendingPages,
            AdaptiveBatchConcurrency concurrency
    ) {
        // The offset advances at the end of the body, by the size of the wave just sent, because
        // the wave size is re-read from the limit on every pass.
        for (int offset = 0; offset < chunks.size(); ) {
            // Example: 5 chunks with a limit of 2 give waves of 2, 2 and 1; with the limit at
            // MAX_CONCURRENT_BATCHES = 1 every wave holds one chunk.
            int waveSize = Math.min(concurrency.currentLimit(), chunks.size() - offset);
            List<T> wave = chunks.subList(offset, offset + waveSize);
            List<BatchFetchResult> batchResults;
            // A one-chunk wave runs directly on the calling thread without going through the pool.
            if (waveSize == 1) {
                batchResults = List.of(mapper.apply(wave.get(0)));
            } else {
                // Passes a copy rather than the subList view, which stays backed by chunks.
                batchResults = ThreadPoolExecutor.mapConcurrently(new ArrayList<>(wave), mapper);
            }
            // Merging starts only after the whole wave has returned, and any batch reporting a
            // throttle lowers the limit before the next wave is sized.
            for (BatchFetchResult batchResult : batchResults) {
                mergeChildren(childrenByFolderId, batchResult.childrenByFolderId());
                pendingPages.addAll(batchResult.pendingPages());
                if (batchResult.encounteredThrottle()) {
                    concurrency.onThrottle();
                }
            }
            offset += waveSize;
        }
    }

    /**
     * Returns independent ArrayList copies, not views; an empty list yields no chunks, so
     * runChunkWaves sends nothing. chunkSize must be positive or the offset never advances.
     */
    private static <T> List<List<T>> partition(List<T> items, int chunkSize) {
        List<List<T>> chunks = new ArrayList<>();
        for (int offset = 0; offset < items.size(); offset += chunkSize) {
            chunks.add(new ArrayList<>(items.subList(offset, Math.min(offset + chunkSize, items.size()))));
        }
        return chunks;
    }

    /**
     * Appends rather than replaces, so pages of one folder that arrive in different waves or
     * rounds accumulate in arrival order.
     */
    private static void mergeChildren(Map<String, List<DriveItem>> target, Map<String, List<DriveItem>> source) {
        for (Map.Entry<String, List<DriveItem>> entry : source.entrySet()) {
            target.computeIfAbsent(entry.getKey(), ignored -> new ArrayList<>()).addAll(entry.getValue());
        }
    }

    /**
     * Per-batch output carried from worker threads back to runChunkWaves: the children found, the
     * next-page links found, and whether any 429 was seen.
     */
    private record BatchFetchResult(
            Map<String, List<DriveItem>> childrenByFolderId,
            List<PendingPageRequest> pendingPages,
            boolean encounteredThrottle
    ) {
    }

    /**
     * Stosuje backoff — po odpowiedzi 429 zmniejsza o połowę liczbę równoległych żądań $batch.
     */
    static final class AdaptiveBatchConcurrency {

        /**
         * Starts at MAX_CONCURRENT_BATCHES, which equals MIN_CONCURRENT_BATCHES, so onThrottle
         * returns at its first check and the limit stays 1 unless the start value is raised.
         */
        private final AtomicInteger limit = new AtomicInteger(MAX_CONCURRENT_BATCHES);

        int currentLimit() {
            return limit.get();
        }

        /**
         * Compare-and-set loop: if another thread changed the limit between read and write, it
         * re-reads and recomputes; for example, 5 becomes max(1, 5 / 2) = 2, and at the minimum it
         * returns without logging.
         */
        void onThrottle() {
            int previous;
            int next;
            do {
                previous = limit.get();
                if (previous <= MIN_CONCURRENT_BATCHES) {
                    return;
                }
                next = Math.max(MIN_CONCURRENT_BATCHES, previous / 2);
            } while (!limit.compareAndSet(previous, next));
            log.warn("Microsoft Graph API batch: zmniejszam równoległość {} → {} po 429", previous, next);
        }
    }

    private JsonArray buildChildrenRequests(String driveId, List<String> folderIds, String selectFields) {
        JsonArray requests = new JsonArray();
        for (String folderId : folderIds) {
            JsonObject request = new JsonObject();
            request.addProperty("id", folderId);
            request.addProperty("method", "GET");
            // The drive ID, folder ID and select list are concatenated as given, with no URL
            // encoding, so callers must pass URL-safe values.
            request.addProperty("url", "/drives/" + driveId + "/items/" + folderId + "/children?$select=" + selectFields);
            requests.add(request);
        }
        return requests;
    }

    private JsonArray buildNextPageRequests(List<PendingPageRequest> pendingPages) {
        JsonArray requests = new JsonArray();
        for (PendingPageRequest pendingPage : pendingPages) {
            JsonObject request = new JsonObject();
            // The sub-request id is the folder ID stored in PendingPageRequest, so responses to
            // next-page requests map back to the same folder.
            request.addProperty("id", pendingPage.requestId());
            request.addProperty("method", "GET");
            request.addProperty("url", pendingPage.relativeUrl());
            requests.add(request);
        }
        return requests;
    }

    private record BatchPostResult(String responseBody, boolean encounteredThrottle) {
    }

    private boolean executeBatchGet(
            String accessToken,
            JsonArray requests,
            Map<String, List<DriveItem>> childrenByFolderId,
            List<PendingPageRequest> pendingPages
    ) {
        // The first pass sends every request; later passes send only the throttled ones,
        // re-selected from the original array.
        JsonArray remainingRequests = requests;
        boolean encounteredThrottle = false;
        for (int attempt = 0; attempt <= MAX_BATCH_RETRIES; attempt++) {
            // Attempt 0 is passed on every pass, so each pass gets its own full budget of
            // whole-POST retries.
            BatchPostResult postResult = executeBatchPost(accessToken, remainingRequests, 0);
            if (postResult.encounteredThrottle()) {
                encounteredThrottle = true;
            }
            // Successful responses are merged into the maps during parsing, so they survive later
            // passes and are not sent again.
            BatchParseResult parseResult = parseBatchResponseBody(postResult.responseBody(), childrenByFolderId, pendingPages);
            if (!parseResult.hasThrottledRequests()) {
                return encounteredThrottle;
            }
            encounteredThrottle = true;
            // Example: if the fourth pass (attempt 3) still has 429 responses, the exception
            // carries the first throttled id and the largest Retry-After from that pass.
            if (attempt >= MAX_BATCH_RETRIES) {
                String failedRequestId = parseResult.throttledRequestIds().get(0);
                throw new GraphBatchResponseException(
                        "Żądanie batch Microsoft Graph API zakończone statusem 429 dla id=" + failedRequestId,
                        HttpStatus.TOO_MANY_REQUESTS.value(),
                        failedRequestId,
                        parseResult.maxRetryAfterSeconds()
                );
            }
            log.warn(
                    "Microsoft Graph API batch throttled (429) dla id={}, ponawiam za {} s (próba {}/{})",
                    parseResult.throttledRequestIds(),
                    parseResult.maxRetryAfterSeconds(),
                    attempt + 1,
                    MAX_BATCH_RETRIES
            );
            // Waits the longest Retry-After among this pass's throttled responses, never less than
            // DEFAULT_RETRY_AFTER_SECONDS.
            sleep(parseResult.maxRetryAfterSeconds());
            remainingRequests = filterRequestsByIds(requests, parseResult.throttledRequestIds());
        }
        return encounteredThrottle;
    }

    /**
     * Keeps the original request order; ids that match no request are ignored.
     */
    private static JsonArray filterRequestsByIds(JsonArray requests, List<String> requestIds) {
        Set<String> idsToRetry = new HashSet<>(requestIds);
        JsonArray filteredRequests = new JsonArray();
        for (JsonElement requestElement : requests) {
            JsonObject request = requestElement.getAsJsonObject();
            if (idsToRetry.contains(request.get("id").getAsString())) {
                filteredRequests.add(request);
            }
        }
        return filteredRequests;
    }

    /**
     * The attempt parameter counts recursive whole-POST retries, so recursion depth is bounded by
     * MAX_BATCH_RETRIES.
     */
    private BatchPostResult executeBatchPost(String accessToken, JsonArray requests, int attempt) {
        JsonObject payload = new JsonObject();
        payload.add("requests", requests);

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));

        try {
            String responseBody = restTemplate.postForObject(
                    GRAPH_BATCH_URL,
                    new HttpEntity<>(payload.toString(), headers),
                    String.class
            );
            // A null or blank body throws ServiceException directly; it is not an
            // HttpStatusCodeException, so it is not retried here.
            if (StringUtils.isBlank(responseBody)) {
                throw new ServiceException("Pusta odpowiedź z Microsoft Graph API batch.");
            }
            return new BatchPostResult(responseBody, false);
        } catch (HttpStatusCodeException e) {
            // Example: a 429 at attempts 0, 1 and 2 sleeps and retries; a 429 at attempt 3, or any
            // other error status, becomes ServiceException with the response body.
            if (e.getStatusCode().value() == HttpStatus.TOO_MANY_REQUESTS.value() && attempt < MAX_BATCH_RETRIES) {
                int retryAfterSeconds = parseRetryAfterHeader(e.getResponseHeaders().getFirst(HttpHeaders.RETRY_AFTER));
                log.warn(
                        "Microsoft Graph API batch throttled (429), ponawiam za {} s (próba {}/{})",
                        retryAfterSeconds,
                        attempt + 1,
                        MAX_BATCH_RETRIES
                );
                sleep(retryAfterSeconds);
                BatchPostResult retryResult = executeBatchPost(accessToken, requests, attempt + 1);
                // The result is flagged as throttled even when the retry succeeds, so the caller
                // still reduces concurrency.
                return new BatchPostResult(retryResult.responseBody(), true);
            }
            throw new ServiceException(
                    "Błąd podczas wykonywania żądania batch Microsoft Graph API: " + e.getResponseBodyAsString(),
                    e
            );
        }
    }

    record BatchParseResult(List<String> throttledRequestIds, int maxRetryAfterSeconds) {
        boolean hasThrottledRequests() {
            return !throttledRequestIds.isEmpty();
        }
    }

    /**
     * Mutates the two collections passed in and returns only the throttle data; it throws on any
     * sub-response status other than 2xx or 429.
     */
    BatchParseResult parseBatchResponseBody(
            String responseBody,
            Map<String, List<DriveItem>> childrenByFolderId,
            List<PendingPageRequest> pendingPages
    ) {
        List<String> throttledRequestIds = new ArrayList<>();
        // Starting from the default means the batch wait stays at least 2 seconds even if every
        // throttled response asks for 1.
        int maxRetryAfterSeconds = DEFAULT_RETRY_AFTER_SECONDS;

        JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
        JsonArray responses = root.getAsJsonArray("responses");

        for (JsonElement responseElement : responses) {
            JsonObject response = responseElement.getAsJsonObject();
            String requestId = response.get("id").getAsString();
            int status = response.get("status").getAsInt();
            // Covers statuses 200 to 299; 300 (MULTIPLE_CHOICES) is the exclusive upper bound.
            if (status >= HttpStatus.OK.value() && status < HttpStatus.MULTIPLE_CHOICES.value()) {
                JsonObject body = response.getAsJsonObject("body");
                String folderId = resolveFolderId(requestId, body);
                List<DriveItem> pageItems = parseDriveItems(body);
                // An empty folder still gets an entry with an empty list, because computeIfAbsent
                // runs even when pageItems is empty.
                childrenByFolderId.computeIfAbsent(folderId, ignored -> new ArrayList<>()).addAll(pageItems);

                String nextLink = extractNextLink(body);
                if (StringUtils.isNotBlank(nextLink)) {
                    // The link is kept in relative form, tagged with the resolved folder ID so its
                    // items join the same list.
                    pendingPages.add(new PendingPageRequest(folderId, toRelativeGraphUrl(nextLink)));
                }
            } else if (status == HttpStatus.TOO_MANY_REQUESTS.value()) {
                throttledRequestIds.add(requestId);
                int retryAfterSeconds = parseRetryAfterHeader(
                        extractResponseHeader(response, HttpHeaders.RETRY_AFTER)
                );
                // Tracks the maximum across throttled responses, so one long Retry-After sets the
                // wait for the whole retry pass.
                maxRetryAfterSeconds = Math.max(maxRetryAfterSeconds, retryAfterSeconds);
            } else {
                // Any other status, such as 404 or 500, aborts the batch; responses earlier in the
                // array have already been merged into the maps passed in.
                int retryAfterSeconds = parseRetryAfterHeader(
                        extractResponseHeader(response, HttpHeaders.RETRY_AFTER)
                );
                throw new GraphBatchResponseException(
                        "Żądanie batch Microsoft Graph API zakończone statusem " + status + " dla id=" + requestId,
                        status,
                        requestId,
                        retryAfterSeconds
                );
            }
        }

        return new BatchParseResult(throttledRequestIds, maxRetryAfterSeconds);
    }

    /**
     * Ustala ID folderu, do którego należy odpowiedź $batch.
     * Jeśli body.@odata.id zawiera fragment /items/{id}/children, zwraca to ID;
     * w innym wypadku zwraca requestId.
     */
    static String resolveFolderId(String requestId, JsonObject body) {
        // Wyciągamy ID folderu nadrzędnego z @odata.id, jeśli jest dostępne.
        if (body.has("@odata.id")) {
            String odataId = body.get("@odata.id").getAsString();
            int itemsMarker = odataId.indexOf("/items/");
            // The /children search starts at the /items/ position; the check below requires both
            // markers to exist, in that order.
            int childrenMarker = odataId.indexOf("/children", itemsMarker);
            if (itemsMarker >= 0 && childrenMarker > itemsMarker) {
                // Example: an @odata.id ending in "/items/F1/children" yields "F1"; without both
                // markers the requestId is used.
                return odataId.substring(itemsMarker + "/items/".length(), childrenMarker);
            }
        }
        return requestId;
    }

    private List<DriveItem> parseDriveItems(JsonObject body) {
        // A missing or non-array value gives an empty immutable list rather than failing.
        if (!body.has("value") || !body.get("value").isJsonArray()) {
            return List.of();
        }
        List<DriveItem> items = new ArrayList<>();
        JsonArray value = body.getAsJsonArray("value");
        for (JsonElement itemElement : value) {
            // Each element is turned back into a JSON string because the serializer deserializes
            // from text.
            items.add(serializer.deserializeObject(itemElement.toString(), DriveItem.class));
        }
        return items;
    }

    private static String extractNextLink(JsonObject body) {
        // An absent or JSON-null link returns null, which the caller treats as the last page.
        if (!body.has("@odata.nextLink") || body.get("@odata.nextLink").isJsonNull()) {
            return null;
        }
        return body.get("@odata.nextLink").getAsString();
    }

    private static String extractResponseHeader(JsonObject response, String headerName) {
        // Gson key lookup is case-sensitive, so the sub-response must use exactly the header name
        // passed in.
        if (!response.has("headers") || !response.get("headers").isJsonObject()) {
            return null;
        }
        JsonObject headers = response.getAsJsonObject("headers");
        if (!headers.has(headerName) || headers.get(headerName).isJsonNull()) {
            return null;
        }
        return headers.get(headerName).getAsString();
    }

    /**
     * Examples: blank gives 2; "0" gives max(1, 0) = 1; "1.5" passes isCreatable but toInt fails
     * and falls back to 2; an HTTP-date value is not numeric and gives 2.
     */
    private static int parseRetryAfterHeader(String retryAfterHeader) {
        if (StringUtils.isBlank(retryAfterHeader)) {
            return DEFAULT_RETRY_AFTER_SECONDS;
        }
        if (NumberUtils.isCreatable(retryAfterHeader)) {
            return Math.max(1, NumberUtils.toInt(retryAfterHeader, DEFAULT_RETRY_AFTER_SECONDS));
        }
        return DEFAULT_RETRY_AFTER_SECONDS;
    }

    private static String toRelativeGraphUrl(String graphUrl) {
        // A link that does not start with the v1.0 prefix is returned unchanged and sent as is.
        if (graphUrl.startsWith(GRAPH_API_PREFIX)) {
            return graphUrl.substring(GRAPH_API_PREFIX.length());
        }
        return graphUrl;
    }

    /**
     * Connect timeout is 5 seconds and read timeout is 30 seconds for every batch POST.
     */
    private static RestTemplate createRestTemplate() {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(CONNECT_TIMEOUT_MS);
        requestFactory.setReadTimeout(READ_TIMEOUT_MS);
        return new RestTemplate(requestFactory);
    }

    private static void sleep(int seconds) {
        try {
            // Multiplying by a long keeps the millisecond value from overflowing int.
            Thread.sleep(seconds * 1_000L);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception is thrown, so code further up
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new ServiceException("Przerwano oczekiwanie na ponowienie żądania batch Microsoft Graph API.", e);
        }
    }

    /**
     * requestId holds the folder ID the page belongs to, and relativeUrl is the next-page link
     * with the API prefix removed.
     */
    record PendingPageRequest(String requestId, String relativeUrl) {
    }
}
