/*
 * Supports editing a process map per chat id with an LLM: the client first uploads its map, can
 * then patch it or read it back, and asks the LLM builder to rework it from a prompt. Each
 * successful change stores a new copy in an eight-hour cache with its version raised by one. A
 * running generation registers a cancellation handle in a second cache, which the cancel endpoint
 * finds by the same chat id. Separately, a map can be turned into an XPDL file held in a temp-file
 * cache and fetched by the returned UUID.
 */
package com.valdador.pwfl.web.controller.api.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonpatch.JsonPatch;
import com.github.fge.jsonpatch.JsonPatchException;
import com.valdador.pwfl.api.workflow.process.map.builder.LlmProcessMapBuilder;
import com.valdador.pwfl.api.workflow.process.map.element.PackageElement;
import com.valdador.pwfl.api.workflow.process.map.zipped.ZippedPackage;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.PlusWorkflowTempFileCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.cache.config.TempFileCacheConfig;
import com.valdador.pwfl.cache.util.PlusWorkflowCacheException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.impl.assistant.GenerationCancelledException;
import com.valdador.pwfl.impl.handler.CancellationHandler;
import com.valdador.pwfl.impl.handler.CancellationHandlerImpl;
import com.valdador.pwfl.impl.xpdl.builder.XpdlBuilderService;
import com.valdador.pwfl.prompting.status.WebsocketStatusService;
import com.valdador.pwfl.support.ParametrizedRuntimeException;
import com.valdador.pwfl.web.dto.workflow.process.map.ProcessDto;
import com.valdador.pwfl.web.dto.workflow.process.map.element.ProcessElementDto;
import com.valdador.pwfl.web.dto.workflow.process.map.element.ZippedProcessDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.io.DownloadResource;
import com.valdador.pwfl.web.support.workflow.process.map.ProcessMapper;
import com.valdador.pwfl.web.support.workflow.process.summary.ProcessMapSummaryGenerator;

import io.swagger.annotations.Api;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for communication with an AI agent. Provides endpoints for processing user prompts
 * using the LLM process map builder and managing associated file caching.
 */
@RestController
@RequestMapping(value = {"/llm"})
@Api(hidden = true)
@Slf4j
@RequiredArgsConstructor(onConstructor_ = @Autowired)
public class LlmController {

    private final LlmProcessMapBuilder mapBuilder;
    private final ProcessMapper processMapper;
    private final MessageHelperBean messageHelperBean;
    private final CacheFactory cacheFactory;
    private final ProcessMapSummaryGenerator processMapSummaryGenerator;
    // A locally built mapper with Jackson's default settings, used only to turn cached DTOs into
    // JSON trees and back for patching.
    private final ObjectMapper objectMapper = new ObjectMapper();

    private PlusWorkflowTempFileCache xpdlCache;

    // Current map per chat id; every endpoint that reads or changes a chat's map goes through this
    // cache.
    private PlusWorkflowCache<String, ZippedProcessDto> processDtoCache;

    // Cancellation handle of a chat's running generation, present from just before the LLM call
    // until the finally block removes it or it expires.
    private PlusWorkflowCache<String, CancellationHandler> processGenerationHandleCache;
    private final SimpMessagingTemplate messagingTemplate;

    // Runs once after constructor injection, since the caches need cacheFactory; the three cache
    // fields stay null until then.
    @PostConstruct
    private void initialize() {
        this.xpdlCache = cacheFactory.createTempFileCache(
                SystemCacheId.XPDL_CACHE,
                TempFileCacheConfig
                        .builder()
                        .build()
        );
        // Entries expire eight hours after their last write, so every put, including a new
        // version, restarts the clock.
        processDtoCache = cacheFactory.createCache(
                SystemCacheId.PROCESS_MAP_CACHE,
                DefaultCacheConfig
                        .builder()
                        .expireAfterWrite(Duration.ofHours(8))
                        .build()
        );
        // Handles expire after thirty minutes, so a generation running longer than that can no
        // longer be cancelled through the cancel endpoint.
        processGenerationHandleCache = cacheFactory.createCache(
                SystemCacheId.PROCESS_GENERATION_HANDLE_CACHE,
                DefaultCacheConfig
                        .builder()
                        .expireAfterWrite(Duration.ofMinutes(30))
                        .build()
        );

    }

    /**
     * Generates a process map from the provided user prompt using the LLM.
     *
     * @param prompt The user message describing the desired process map.
     * @return A response containing the generated process, a summary, and the finish reason.
     */
    @PostMapping("{chatId}/process")
    public LlmResponse buildProcessMapFromPrompt(@PathVariable String chatId, @RequestBody String prompt) {
        // Created before the try so the finally block can signal completion on every path,
        // including the early return.
        var cancellationHandler = new CancellationHandlerImpl();
        try {
            var currentZippedProcessDto = processDtoCache.get(chatId);
            // Without a map synced for this chat there is nothing to edit, so the generic failure
            // message is returned without calling the LLM.
            if (currentZippedProcessDto == null) {
                return new LlmResponse(
                        null,
                        messageHelperBean.getMessage("Problem_podczas_generowania_mapy_procesu"),
                        FinishReason.FAILURE);
            }
            // Registered before the long-running build so the cancel endpoint can reach it while
            // the builder runs.
            processGenerationHandleCache.put(chatId, cancellationHandler);
            var currentProcess = processMapper.toProcess(currentZippedProcessDto.getModel());
            // Status updates go over the websocket tagged with the chat id, and the request's
            // locale is passed on to the builder.
            var context = LlmProcessMapBuilder.Context.builder()
                    .prompt(prompt)
                    .process(currentProcess)
                    .locale(LocaleContextHolder.getLocale())
                    .statusService(new WebsocketStatusService(chatId, messagingTemplate))
                    .cancellationHandler(cancellationHandler)
                    .build();
            var processBuildResult = mapBuilder.buildProcessMapFromPrompt(context);
            var newProcess = processBuildResult.process();
            var newProcessDto = processMapper.toDto(newProcess);
            // The new version is one above the cached one; with version 3 cached, the response and
            // the cache get 4.
            newProcessDto.setVersion(currentZippedProcessDto.getModel().getVersion() + 1);
            // Only the model comes from the builder; the element part becomes an empty list
            // instead of the previous entry's.
            var newProcessElementDto = new ProcessElementDto(new ArrayList<>());
            var newZippedProcessDto = new ZippedProcessDto(newProcessDto, newProcessElementDto);
            // The cache is updated only after a build finishes without exception, so a failed or
            // cancelled run leaves the previous map and version in place.
            processDtoCache.put(chatId, newZippedProcessDto);
            return new LlmResponse(
                    newProcessDto,
                    processMapSummaryGenerator.generateSummary(processBuildResult.agentSummary(), newProcessDto),
                    FinishReason.SUCCESS);

        } catch (GenerationCancelledException e) {
            // Cancellation is reported as CANCELLED with no process or summary; this clause must
            // stay before the general Exception clause.
            log.info("Map generation has been cancelled");
            return new LlmResponse(null, null, FinishReason.CANCELLED);
        } catch (Exception e) {
            // Every other error thrown in the try, ParametrizedRuntimeException included, becomes
            // a FAILURE response here, so the exception handlers below never see it.
            log.warn("Error occurred while generating process map", e);
            return new LlmResponse(
                    null,
                    messageHelperBean.getMessage("Problem_podczas_generowania_mapy_procesu"),
                    FinishReason.FAILURE
            );
        } finally {
            // Completion is signalled and the handle removed on every path, so a later cancel for
            // this chat finds nothing.
            cancellationHandler.notifyFinished();
            processGenerationHandleCache.invalidate(chatId);
        }
    }

    @PostMapping("/{chatId}/process/cancel")
    public void cancelProcessGeneration(@PathVariable String chatId) {
        // Does nothing when no generation is registered for the chat, for example after it
        // finished or its handle expired.
        Optional.ofNullable(processGenerationHandleCache.getIfPresent(chatId))
                .ifPresent(CancellationHandler::cancel);
    }


    /**
     * Converts a process DTO to XPDL format and caches the result, returning a UUID to retrieve the file later.
     *
     * @param zippedProcessDto The DTO representation of the process map.
     * @return The UUID of the cached XPDL file.
     */
    @PostMapping("/process/xpdl")
    public UUID buildProcessMapFromPrompt(@RequestBody ZippedProcessDto zippedProcessDto) {
        // The package id is the first ten characters of a random UUID string: eight hex digits, a
        // hyphen and one more digit.
        var packageId = UUID.randomUUID().toString().substring(0, 10);
        var packageName = "Process Map %s".formatted(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss")));
        var process = processMapper.toProcess(zippedProcessDto.getModel());
        var processElement = processMapper.toElement(zippedProcessDto.getElement());
        // The single process and its element are wrapped in a one-process package, the form
        // XpdlBuilderService takes.
        var pkg = new com.valdador.pwfl.api.workflow.process.map.Package(packageId, packageName);
        pkg.getProcesses().add(process);
        var pkgElement = new PackageElement();
        pkgElement.getProcesses().add(processElement);
        var zippedPackage = new ZippedPackage(pkg, pkgElement);
        var xpdlContent = XpdlBuilderService.buildBy(zippedPackage);
        // The cache entry is named after the package id, but the client gets the cache's UUID,
        // which is what getProcessMapAsXpdl expects.
        return xpdlCache.putRaw("%s.xpdl".formatted(packageId), xpdlContent);
    }

    // Initial upload for a chat succeeds only when no map is cached yet; otherwise 409 leaves the
    // existing one untouched.
    @PostMapping("{chatId}/process/sync")
    public ResponseEntity<?> sync(@PathVariable String chatId, @RequestBody ZippedProcessDto zippedProcessDto) throws ExecutionException {
        if (processDtoCache.get(chatId) != null) {
            return new ResponseEntity<>("Process is already on the server", HttpStatus.CONFLICT);
        }
        var process = zippedProcessDto.getModel();
        // Whatever version the client sent is overwritten, so every chat starts at version 1,
        // which the response body returns.
        process.setVersion(1);
        processDtoCache.put(chatId, zippedProcessDto);
        return new ResponseEntity<>(process.getVersion(), HttpStatus.OK);
    }

    @PatchMapping("{chatId}/process/sync")
    public ResponseEntity<?> sync(@PathVariable String chatId, @RequestBody JsonPatch patch) throws ExecutionException {
        // Applies a JSON Patch to the cached map and answers with the new version number, or 404
        // when no map is cached.
        var zippedProcessDto = processDtoCache.get(chatId);
        if (zippedProcessDto == null) {
            return new ResponseEntity<>("Process not found", HttpStatus.NOT_FOUND);
        }
        try {
            var currentVersion = zippedProcessDto.getModel().getVersion();
            // The patch targets the whole ZippedProcessDto as JSON, so its paths are relative to
            // the combined object, not to the model alone.
            var processNode = objectMapper.valueToTree(zippedProcessDto);
            var patchedNode = patch.apply(processNode);
            var patchedZippedProcessDto = objectMapper.treeToValue(patchedNode, ZippedProcessDto.class);
            // The server sets the version after patching, overriding any version the patch wrote;
            // for example 5 becomes 6.
            var newVersion = currentVersion + 1;
            patchedZippedProcessDto.getModel().setVersion(newVersion);
            processDtoCache.put(chatId, patchedZippedProcessDto);
            return new ResponseEntity<>(newVersion, HttpStatus.OK);
        } catch (JsonPatchException e) {
            // A patch that cannot be applied, such as a failing test operation or a missing path,
            // gives 409 and leaves the cache unchanged.
            log.warn("Conflict occurred on json patch", e);
            return new ResponseEntity<>(HttpStatus.CONFLICT);
        } catch (Exception e) {
            // Other failures, such as a patched tree that no longer maps to ZippedProcessDto, give
            // 400.
            log.warn("Error occurred on json patch", e);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
    }

    // Returns the cached map with its current version, or 404 when the chat has none or its entry
    // expired.
    @GetMapping("{chatId}/process/sync")
    public ResponseEntity<?> sync(@PathVariable String chatId) throws JsonProcessingException, ExecutionException {
        var zippedProcessDto = processDtoCache.get(chatId);
        if (zippedProcessDto == null) {
            return new ResponseEntity<>("Process not found", HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<>(zippedProcessDto, HttpStatus.OK);
    }

    /**
     * Returns the cached XPDL file as a downloadable resource given its UUID.
     *
     * @param uuid The UUID of the cached file.
     * @return A {@link DownloadResource} containing the XPDL file.
     * @throws PlusWorkflowCacheException If the file is not found in cache.
     */
    @GetMapping("/process/xpdl")
    public DownloadResource getProcessMapAsXpdl(@RequestParam UUID uuid) {
        // A missing UUID throws PlusWorkflowCacheException, which the handler below turns into a
        // 404 with an unsuccessful RestResult.
        var xpdlStream = xpdlCache.getStream(uuid, true)
                .orElseThrow(() -> new PlusWorkflowCacheException(uuid + " not found in cache"));
        return new DownloadResource(xpdlStream);
    }

    /**
     * Handles parametrized runtime exceptions and returns a localized error message.
     */
    @ExceptionHandler(ParametrizedRuntimeException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public RestResult handleBadRequest(ParametrizedRuntimeException e) {
        // Applies only to this controller's endpoints; the exception's message key is resolved
        // through MessageHelperBean and returned with status 500.
        return new RestResult(false, messageHelperBean.getMessage(e.getMessageKey()));
    }


    /**
     * Handles cache-related exceptions and logs a warning if a value is not found.
     */
    @ExceptionHandler(PlusWorkflowCacheException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public RestResult handleBadRequest(PlusWorkflowCacheException e) {
        // Logs the cause and returns a bare unsuccessful result; the 404 status comes from the
        // annotation.
        log.warn("Value not found in cache", e);
        return new RestResult(false);
    }

    /**
     * Represents the result of processing a user prompt via the LLM.
     *
     * @param process      The generated process DTO structure.
     * @param summary      A summary of the generated process.
     * @param finishReason The reason why the generation was completed.
     */
    public record LlmResponse(ProcessDto process, String summary, FinishReason finishReason) {
    }

    /**
     * Enum describing the result of the process generation operation.
     */
    public enum FinishReason {
        /**
         * CANCELLED is used only when GenerationCancelledException reaches the controller; FAILURE
         * covers missing maps and all other errors.
         */
        SUCCESS, FAILURE, CANCELLED
    }

}
