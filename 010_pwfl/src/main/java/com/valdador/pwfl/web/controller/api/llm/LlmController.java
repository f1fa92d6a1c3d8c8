/*
 * Keeps one process map per chat id in an expiring cache and exposes REST endpoints under /llm to
 * seed it, rebuild it from a prompt, patch it, read it back and export a submitted map as XPDL. A
 * client first POSTs to the sync endpoint to store version 1. The prompt endpoint needs that entry
 * and replaces it with a builder-generated map one version higher. PATCH applies a JSON Patch and
 * raises the version, and GET returns the current entry. The XPDL POST stores rendered XPDL in a
 * temp-file cache under a UUID that the XPDL GET later streams back. Both caches are created in
 * initialize, which every handler relies on.
 */
package com.valdador.pwfl.web.controller.api.llm;

import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;
import static org.springframework.http.HttpStatus.NOT_FOUND;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonpatch.JsonPatch;
import com.github.fge.jsonpatch.JsonPatchException;
import com.valdador.pwfl.api.workflow.process.map.Package;
import com.valdador.pwfl.api.workflow.process.map.Process;
import com.valdador.pwfl.api.workflow.process.map.builder.LlmProcessMapBuilder;
import com.valdador.pwfl.api.workflow.process.map.builder.ProcessBuildResult;
import com.valdador.pwfl.api.workflow.process.map.element.PackageElement;
import com.valdador.pwfl.api.workflow.process.map.element.ProcessElement;
import com.valdador.pwfl.api.workflow.process.map.zipped.ZippedPackage;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.PlusWorkflowTempFileCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.TempFileStream;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.cache.config.TempFileCacheConfig;
import com.valdador.pwfl.cache.util.PlusWorkflowCacheException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.impl.status.StatusService;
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
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

@RestController
@RequestMapping("/llm")
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Api(hidden = true)
public class LlmController {

    private static final Logger log = LoggerFactory.getLogger(LlmController.class);

    private final LlmProcessMapBuilder mapBuilder;
    private final ProcessMapper processMapper;
    private final MessageHelperBean messageHelperBean;
    private final CacheFactory cacheFactory;
    private final ProcessMapSummaryGenerator processMapSummaryGenerator;
    /**
     * Built here rather than injected, so the patch round trip uses a default ObjectMapper
     * configuration.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Assigned in initialize rather than by the constructor, which is why this field and
     * processDtoCache are not final.
     */
    private PlusWorkflowTempFileCache xpdlCache;

    private PlusWorkflowCache<String, ZippedProcessDto> processDtoCache;

    private final SimpMessagingTemplate messagingTemplate;

    @PostConstruct
    private void initialize() {
        // Process map entries expire eight hours after they are written.
        xpdlCache = cacheFactory.createTempFileCache(SystemCacheId.XPDL_CACHE, TempFileCacheConfig.builder().build());
        processDtoCache = cacheFactory.createCache(
                SystemCacheId.PROCESS_MAP_CACHE,
                DefaultCacheConfig.builder()
                        .expireAfterWrite(Duration.ofHours(8))
                        .build()
        );
    }

    @PostMapping("{chatId}/process")
    public LlmResponse buildProcessMapFromPrompt(@PathVariable String chatId, @RequestBody String prompt) throws ExecutionException {
        try {
            // No entry means the chat was never synced or its entry expired, so there is no base
            // version to increment; the generic error response is returned instead.
            var currentZippedProcessDto = processDtoCache.get(chatId);
            if (currentZippedProcessDto == null) {
                return new LlmResponse(null, messageHelperBean.getMessage("Problem_podczas_generowania_mapy_procesu"), true);
            }

            // Progress from the builder is reported over the websocket under this chat id.
            StatusService statusService = new WebsocketStatusService(chatId, messagingTemplate);
            ProcessBuildResult processBuildResult = mapBuilder.buildProcessMapFromPrompt(prompt, LocaleContextHolder.getLocale(), statusService);

            Process process = processBuildResult.process();
            var processDto = processMapper.toDto(process);

            // The version comes from the cached entry, not from the built map: a cached version of
            // 3 makes the new map version 4.
            processDto.setVersion(currentZippedProcessDto.getModel().getVersion().intValue() + 1);

            // The prompt-built map is stored with an empty element list, so any layout held by the
            // previous entry is dropped.
            ProcessElementDto processElementDto = new ProcessElementDto(new ArrayList<>());
            ZippedProcessDto zippedProcessDto = new ZippedProcessDto(processDto, processElementDto);

            processDtoCache.put(chatId, zippedProcessDto);

            return new LlmResponse(
                    processDto, processMapSummaryGenerator.generateSummary(processBuildResult.agentSummary(), processDto), false);
        } catch (Exception e) {
            // Any failure, including from the builder or the summary generator, becomes the same
            // localized error with isError true in a normal response body.
            log.warn("Error occurred while generating process map", e);
            return new LlmResponse(null, messageHelperBean.getMessage("Problem_podczas_generowania_mapy_procesu"), true);
        }
    }

    @PostMapping("/process/xpdl")
    public UUID buildProcessMapFromPrompt(@RequestBody ZippedProcessDto zippedProcessDto) {
        // The first ten characters of a random UUID string (eight hex digits, a hyphen and one
        // more hex digit) serve as both the package id and the stored file name.
        String packageId = UUID.randomUUID().toString().substring(0, 10);
        String packageName = "Process Map %s".formatted(
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss")));

        Process process = processMapper.toProcess(zippedProcessDto.getModel());
        ProcessElement processElement = processMapper.toElement(zippedProcessDto.getElement());

        Package pkg = new Package(packageId, packageName);
        pkg.getProcesses().add(process);
        PackageElement pkgElement = new PackageElement();
        pkgElement.getProcesses().add(processElement);

        ZippedPackage zippedPackage = new ZippedPackage(pkg, pkgElement);
        // Model and element are wrapped together so the XPDL builder receives the process and its
        // element data in one package.
        String xpdlContent = XpdlBuilderService.buildBy(zippedPackage);

        // The returned UUID is the key the client passes to the GET /process/xpdl endpoint.
        return xpdlCache.putRaw(packageId + ".xpdl", xpdlContent);
    }

    @PostMapping("{chatId}/process/sync")
    public ResponseEntity<?> sync(@PathVariable String chatId, @RequestBody ZippedProcessDto zippedProcessDto) throws ExecutionException {
        // Seeding is allowed only while no entry exists for this chat id; otherwise the response
        // is 409 and the cache is left unchanged.
        if (processDtoCache.get(chatId) != null) {
            return new ResponseEntity<>("Process is already on the server", HttpStatus.CONFLICT);
        }

        var process = zippedProcessDto.getModel();
        // Any client-supplied version is overwritten with 1 on the request object, and that same
        // object is then cached.
        process.setVersion(1);

        processDtoCache.put(chatId, zippedProcessDto);

        return new ResponseEntity<>(process.getVersion(), HttpStatus.OK);
    }

    @PatchMapping("{chatId}/process/sync")
    public ResponseEntity<?> sync(@PathVariable String chatId, @RequestBody JsonPatch patch) throws ExecutionException {
        var zippedProcessDto = processDtoCache.get(chatId);
        if (zippedProcessDto == null) {
            return new ResponseEntity<>("Process not found", HttpStatus.NOT_FOUND);
        }

        try {
            // The version is read before patching, so a patch that rewrites the version field
            // cannot change the next number.
            int currentVersion = zippedProcessDto.getModel().getVersion();
            // The DTO is converted to a JSON tree, patched, and mapped back. The cache entry is
            // replaced only after all three steps succeed, so a failed patch leaves the stored map
            // as it was.
            JsonNode processNode = objectMapper.valueToTree(zippedProcessDto);
            JsonNode patchedNode = patch.apply(processNode);
            ZippedProcessDto patchedZippedProcessDto = objectMapper.treeToValue(patchedNode, ZippedProcessDto.class);

            int newVersion = currentVersion + 1;
            patchedZippedProcessDto.getModel().setVersion(newVersion);
            processDtoCache.put(chatId, patchedZippedProcessDto);
            return new ResponseEntity<>(newVersion, HttpStatus.OK);
        } catch (JsonPatchException e) {
            log.warn("Conflict occurred on json patch", e);
            return new ResponseEntity<>(HttpStatus.CONFLICT);
        } catch (Exception e) {
            log.warn("Error occurred on json patch", e);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

    }

    @GetMapping("{chatId}/process/sync")
    public ResponseEntity<?> sync(@PathVariable String chatId) throws JsonProcessingException, ExecutionException {
        // Returns the whole cached DTO, whose model carries the version the client compares
        // against.
        var zippedProcessDto = processDtoCache.get(chatId);
        if (zippedProcessDto == null) {
            return new ResponseEntity<>("Process not found", HttpStatus.NOT_FOUND);
        }

        return new ResponseEntity<>(zippedProcessDto, HttpStatus.OK);
    }

    @GetMapping("/process/xpdl")
    public DownloadResource getProcessMapAsXpdl(@RequestParam UUID uuid) {
        // An unknown or evicted UUID throws PlusWorkflowCacheException, which the handler below
        // turns into a 404.
        TempFileStream xpdlStream = xpdlCache
                .getStream(uuid, true)
                .orElseThrow(() -> new PlusWorkflowCacheException(uuid + " not found in cache"));

        return new DownloadResource(xpdlStream);
    }

    /**
     * Maps ParametrizedRuntimeException to a 500 with the localized text for its message key.
     */
    @ExceptionHandler(ParametrizedRuntimeException.class)
    @ResponseStatus(INTERNAL_SERVER_ERROR)
    public RestResult handleBadRequest(ParametrizedRuntimeException e) {
        return new RestResult(false, messageHelperBean.getMessage(e.getMessageKey()));
    }

    /**
     * Cache misses become a 404 with a bare failure result after being logged.
     */
    @ExceptionHandler(PlusWorkflowCacheException.class)
    @ResponseStatus(NOT_FOUND)
    public RestResult handleBadRequest(PlusWorkflowCacheException e) {
        log.warn("Value not found in cache", e);
        return new RestResult(false);
    }

    /**
     * Response for the prompt endpoint: process is null whenever isError is true.
     */
    public record LlmResponse(ProcessDto process, String summary, boolean isError) {
    }

}
