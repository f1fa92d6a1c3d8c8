/*
 * Turns a free-text prompt into a process map and lets the client download that map as an XPDL
 * file. The prompt endpoint asks the LLM map builder for a Process, converts it to a ProcessDto
 * and pairs it with a generated summary. The client can then post that DTO back, where it is
 * converted to a Process, wrapped in a one-process Package, rendered as XPDL and stored in a
 * temp-file cache under a returned UUID. The download endpoint reads that cache entry by UUID, so
 * it works only after the post step, and both steps depend on the cache built at startup.
 */
package com.valdador.pwfl.web.controller.api.llm;

import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowTempFileCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.TempFileStream;
import com.valdador.pwfl.cache.config.TempFileCacheConfig;
import com.valdador.pwfl.cache.util.PlusWorkflowCacheException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.support.ParametrizedRuntimeException;
import com.valdador.pwfl.web.dto.workflow.process.map.ProcessDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.io.DownloadResource;
import com.valdador.pwfl.web.support.workflow.process.map.ProcessMapper;
import com.valdador.pwfl.web.support.workflow.process.summary.ProcessMapSummaryGenerator;
import com.valdador.pwfl.workflow.editor.map.UnknownIntentionException;
import com.valdador.pwfl.workflow.process.map.LlmProcessMapBuilder;
import com.valdador.pwfl.workflow.process.map.Package;
import com.valdador.pwfl.workflow.process.map.Process;
import com.valdador.pwfl.xpdl.builder.XpdlBuilderService;

import io.swagger.annotations.Api;

import jakarta.annotation.PostConstruct;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/llm")
@Api(hidden = true)
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class LlmController {

    private final LlmProcessMapBuilder mapBuilder;
    private final ProcessMapper processMapper;
    private final MessageHelperBean messageHelperBean;
    private final XpdlBuilderService xpdlBuilderService;
    private final CacheFactory cacheFactory;
    private final ProcessMapSummaryGenerator processMapSummaryGenerator;

    /**
     * Not final because it is built after construction in initialize(); the XPDL upload and
     * download endpoints share it and both assume it is already set.
     */
    private PlusWorkflowTempFileCache xpdlCache;

    @SuppressWarnings("unused")
    @PostConstruct
    private void initialize() {
        // Runs once after injection and creates the XPDL temp-file cache with the default config
        // from an empty builder.
        this.xpdlCache = cacheFactory.createTempFileCache(
                SystemCacheId.XPDL_CACHE,
                TempFileCacheConfig.builder().build()
        );
    }

    @PostMapping(value = "/process")
    public LlmResponse buildProcessMapFromPrompt(@RequestBody String prompt) {
        try {
            // Only UnknownIntentionException is caught here; any other exception leaves the method
            // and reaches the class handlers below or Spring's default handling.
            Process process = mapBuilder.buildProcessMapFromPrompt(prompt);
            ProcessDto processDto = processMapper.toDto(process);
            return new LlmResponse(
                    processDto,
                    processMapSummaryGenerator.generateSummary(processDto),
                    false
            );
        } catch (UnknownIntentionException e) {
            // Failure reply: no process, the localized error text in the summary slot, and isError
            // set so the client can tell the two outcomes apart.
            return new LlmResponse(
                    null,
                    messageHelperBean.getMessage("Problem_podczas_generowania_mapy_procesu"),
                    true
            );
        }
    }

    @PostMapping("/process/xpdl")
    public UUID buildProcessMapFromPrompt(@RequestBody ProcessDto processDto) {
        Process process = processMapper.toProcess(processDto);
        // Keeps the first ten characters of a random UUID, for example "3f2a9c1b-7" from
        // "3f2a9c1b-7d4e-...", and the same value also names the cached file.
        String packageId = UUID.randomUUID().toString().substring(0, 10);
        // The name carries the current local time in ISO form: year-month-day, a literal T, then
        // hour:minute:second, with fractional seconds only when they are non-zero.
        String packageName = "Process Map %s".formatted(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        Package pkg = new Package(packageId, packageName);
        pkg.getProcesses().add(process);
        String xpdlContent = xpdlBuilderService.buildBy(pkg);
        // The UUID returned by the cache, not packageId, is the key that the GET endpoint expects.
        return xpdlCache.put(packageId + ".xpdl", xpdlContent);
    }

    @GetMapping("/process/xpdl")
    public DownloadResource getProcessMapAsXpdl(@RequestParam UUID uuid) {
        // The cast assumes the cache returns a TempFileStream; an empty Optional becomes a
        // PlusWorkflowCacheException, which the 404 handler below turns into the response.
        TempFileStream xpdlStream = (TempFileStream) xpdlCache.getValueStream(uuid, true)
                .orElseThrow(() -> new PlusWorkflowCacheException(uuid + " not found in cache"));
        return new DownloadResource(xpdlStream);
    }

    @ExceptionHandler(ParametrizedRuntimeException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public RestResult handleBadRequest(ParametrizedRuntimeException e) {
        // Any ParametrizedRuntimeException from these endpoints becomes HTTP 500, with the message
        // looked up by the exception's key.
        return new RestResult(false, messageHelperBean.getMessage(e.getMessageKey()));
    }

    /**
     * Cache misses are no ParametrizedRuntimeException, so they come here rather than to the
     * handler above.
     */
    @ExceptionHandler(PlusWorkflowCacheException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public RestResult handleBadRequest(PlusWorkflowCacheException e) {
        log.warn("Value not found in cache", e);
        return new RestResult(false);
    }

    /**
     * JSON reply of the prompt endpoint: on success process and summary are filled and isError is
     * false; on failure process is null and summary holds the error text.
     */
    record LlmResponse(ProcessDto process, String summary, boolean isError) {
    }
}
