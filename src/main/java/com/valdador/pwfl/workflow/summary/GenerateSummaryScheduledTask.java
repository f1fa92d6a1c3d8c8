/*
 * Scheduled task that, for each process listed by a view, renders a PDF summary from a Word
 * template, a field list or an activity's form. It stores the PDF as a document in a chosen
 * document class, with indexes copied from process variables, and records a success or failure
 * result per process under the task id. execute validates the view and activity, then reads view
 * rows in pages of BUFFER_SIZE. It skips processes already handled and stops early on cancel or
 * when processLimit is reached. If an exception escapes, documents added in this run are deleted
 * before it is rethrown, and the temporary files are deleted in every case.
 */
package com.valdador.pwfl.workflow.summary;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.DocumentException;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.administration.scheduledtask.context.CancelationHandler;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.administration.scheduledtask.context.ScheduledTaskContext;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskInfoService;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.MSWordService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WordTemplateOutputFormat;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.customfile.ComponentFile;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.TempFile;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.summary.pdf.PdfGenerationException;
import com.valdador.pwfl.workflow.summary.pdf.ProcessSummaryPdfGenerationService;
import com.valdador.pwfl.workflow.summary.pdf.ProcessSummaryTranslationHelper;
import com.valdador.pwfl.workflow.summary.result.SummaryResultEntity;
import com.valdador.pwfl.workflow.summary.result.SummaryResultService;
import com.valdador.pwfl.workflow.view.ViewEvaluator;
import com.valdador.pwfl.workflow.view.ViewResult;
import com.valdador.pwfl.workflow.view.ViewResultRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;
import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
@ScheduledTaskScript(value = "scripts/generate-summary-form.js")
@AllArgsConstructor(onConstructor = @__(@Autowired), access = AccessLevel.PUBLIC)
public class GenerateSummaryScheduledTask {

    /**
     * Number of view rows requested per evaluate call; the start offset advances by this amount
     * after each page.
     */
    private static final int BUFFER_SIZE = 100;

    private final MSWordService msWordService;
    private final SystemParameterService systemParameterService;
    private final ViewEvaluator viewEvaluator;
    private final ProcessService processService;
    private final DocumentService documentService;
    private final ProcessSummaryPdfGenerationService pdfGenerationService;
    private final ProcessSummaryTranslationHelper translationHelper;
    private final SummaryService summaryService;
    private final SummaryResultService resultService;
    private final ScheduledTaskInfoService taskInfoService;


    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder.id("generate-summary-scheduled-task").name("generate_summary_name").description("generate_summary_desc")
                .cancelable()
                .parameter().id("generationType").name("generate_summary_parameter_generation_type_name").description("generate_summary_parameter_generation_type_desc").type(Types.STRING).create()
                .parameter().id("templateFile").name("generate_summary_parameter_template_name").description("generate_summary_parameter_template_desc").type(Types.FILE).optional().create()
                .parameter().id("viewId").name("generate_summary_parameter_view_name").description("generate_summary_parameter_view_desc").type(Types.INTEGER).create()
                .parameter().id("activityDefId").name("generate_summary_parameter_activity_name").description("generate_summary_parameter_activity_desc").type(Types.STRING).create()
                .parameter().id("documentClassId").name("generate_summary_parameter_doc_class_name").description("generate_summary_parameter_doc_class_desc").type(Types.INTEGER).create()
                .parameter().id("locale").name("generate_summary_parameter_locale_name").description("generate_summary_parameter_locale_desc").type(Types.STRING).create()
                .parameter().id("indexMapping").type(Types.STRING).optional().create()
                .parameter().id("processLimit").name("generate_summary_parameter_process_limit_name").description("generate_summary_parameter_process_limit_desc").type(Types.INTEGER).defaultValue(0).create()
                .parameter().id("clearPreviousResults").name("generate_summary_parameter_clear_previous_results_name").description("generate_summary_parameter_clear_previous_results_desc").type(Types.BOOLEAN).defaultValue(false).create();
    }

    public ScheduledTaskResult execute(@Param("generationType") String generationTypeString, @Param("templateFile") ComponentFile templateFile,
                                       @Param("viewId") Long viewId, @Param("activityDefId") String activityDefId,
                                       @Param("documentClassId") Long documentClassId, @Param("locale") String localeKey,
                                       @Param("indexMapping") String indexMappingJson, @Param("processLimit") Long processLimit,
                                       @Param("clearPreviousResults") Boolean clearPreviousResults,
                                       CancelationHandler cancelationHandler, ProgressHolder progressHolder,
                                       Logger logger, ScheduledTaskContext context) throws IOException {
        // Results are saved and looked up under this id, so later runs of the same task skip
        // processes that already have a stored result.
        Long taskId = context.getScheduledTaskInfo().getId();
        //read parameters
        GenerationType generationType = GenerationType.valueOf(generationTypeString);
        Locale locale = new Locale(localeKey);
        //check view
        Optional<String> optionalProcessDefId = summaryService.getProcessDefIdFromView(String.valueOf(viewId));
        // The view must resolve to exactly one process definition; otherwise a failed result with
        // a localized message is returned and nothing is generated.
        if (!optionalProcessDefId.isPresent()) {
            return new ScheduledTaskResult(MessageHelper.getMessage("Widok_musi_miec_wybrany_jeden_typ_procesu", locale), false);
        }
        // FORM summaries render one activity's form, so that activity must still exist in the
        // resolved process definition.
        if (generationType == GenerationType.FORM && !hasActivity(optionalProcessDefId.get(), activityDefId)) {
            return new ScheduledTaskResult(MessageHelper.getMessage("Wybrane_zadanie_nie_istnieje_juz_w_procesie", locale), false);
        }
        List<WfDocument> documentsAdded = new ArrayList<>();
        File template = null;
        // Only TEMPLATE needs the uploaded template copied to disk; for other types template stays
        // null, which the finally block checks before deleting.
        if (generationType == GenerationType.TEMPLATE) {
            template = getTemplateFile(templateFile);
        }
        Set<String> summariesGenerated = new HashSet<>();
        Set<String> summariesFailed = new HashSet<>();
        // One temporary file is shared by every process: each iteration writes the PDF into it and
        // then reads it back as the new document's content.
        TempFile temporaryFile = new TempFile();
        try {
            //clear results of previous runs if requested
            if (clearPreviousResults) {
                // Removing the stored results lets processes handled in earlier runs be generated
                // again. The parameter is then reset to "false" so that later runs of this task
                // keep their results.
                resultService.clearResults(taskId);
                taskInfoService.updateTaskParameterValue(taskId, "clearPreviousResults", "false");
            }
            Map<Long, String> indexMappings = getMappings(indexMappingJson);
            UserContext.activate("admin");
            int start = 0;
            // The total from this first page is the denominator for progress on every later row.
            ViewResult viewResult = viewEvaluator.evaluate(viewId, start, BUFFER_SIZE, null, true, false);
            List<ViewResultRow> resultRows = viewResult.getData();
            long processed = 0L;
            long total = viewResult.getTotal();
            // Paging ends when a page comes back with no rows.
            while (resultRows.size() > 0) {
                for (ViewResultRow resultRow : resultRows) {
                    // Cancellation is checked before each row and returns a success result with
                    // the counts so far. Documents already added are kept, and only the temporary
                    // files are removed, by the finally block.
                    if (cancelationHandler.isCanceled()) {
                        String taskResult = getTaskResult(summariesGenerated.size(), summariesFailed.size(), locale);
                        logger.info(taskResult);
                        return new ScheduledTaskResult(taskResult, true);
                    }
                    String processId = resultRow.getProcessId();
                    //skip processes already handled in this or a previous run
                    if (!summariesGenerated.contains(processId) && !summariesFailed.contains(processId)
                            && !resultService.existsResult(taskId, processId)) {
                        // A failure for one process is recorded as a failed result and the loop
                        // goes on; only exceptions thrown outside this block reach the rollback.
                        try {
                            generatePdf(generationType, processId, resultRow.getProcessDefId(), activityDefId, temporaryFile.getFile(), template, locale);
                            //add pdf document
                            WfDocument addedDocument = addDocument(processId, indexMappings, documentClassId, temporaryFile.getFile());
                            documentsAdded.add(addedDocument);
                            summariesGenerated.add(processId);
                            //add as correct
                            addResult(taskId, processId, true, addedDocument.getId());
                        } catch (Exception e) {
                            logger.error("Wystąpił błąd podczas generowania podsumowania dla procesu: " + processId + " - " + e.getMessage(), e);
                            summariesFailed.add(processId);
                            //add as failed
                            addResult(taskId, processId, false, null);
                        }
                    }
                    // Every row counts toward progress, skipped ones included, so the value
                    // reaches 1.0 once all rows are seen. Example: with 250 rows in total,
                    // progress is 0.4 after the first page of 100.
                    processed++;
                    //count progress
                    progressHolder.setProgress((double) processed / total);
                    // Only processes generated or failed in this run count toward the limit.
                    // Example: with processLimit 10, the task returns right after the tenth such
                    // process, however many rows were skipped.
                    if (processLimit > 0 && (summariesGenerated.size() + summariesFailed.size()) >= processLimit) {
                        String taskResult = getTaskResult(summariesGenerated.size(), summariesFailed.size(), locale);
                        logger.info(taskResult);
                        return new ScheduledTaskResult(taskResult, true);
                    }
                }
                // Offset paging: the pages requested start at 0, 100, 200 and so on.
                start += BUFFER_SIZE;
                //read next processes
                resultRows = viewEvaluator.evaluate(viewId, start, BUFFER_SIZE, null, true, false).getData();
            }
        } catch (Exception e) {
            logger.error("Wystąpił błąd podczas generowania podsumowania procesu: " + e.getMessage(), e);
            // Only the documents added in this run are deleted; result entries already saved are
            // not touched here.
            rollback(documentsAdded);
            throw e;
        } finally {
            // Runs on normal completion, on an early return and on an exception, so neither the
            // shared PDF file nor the template copy is left behind.
            Files.deleteIfExists(temporaryFile.getFile().toPath());
            if (template != null) {
                Files.deleteIfExists(template.toPath());
            }

        }
        String taskResult = getTaskResult(summariesGenerated.size(), summariesFailed.size(), locale);
        logger.info(taskResult);
        return new ScheduledTaskResult(taskResult, true);
    }

    /**
     * Chooses how the PDF is written to temporaryFile. TEMPLATE fills the Word template, with the
     * translated process name under the key processname. FIELD_LIST passes no activity, and FORM
     * passes the chosen activity id.
     */
    private void generatePdf(GenerationType generationType, String processId, String processDefId, String activityDefId,
                             File temporaryFile, File template, Locale locale)
            throws BaseException, ValidationException, DocumentException, IOException, MarshalException, PdfGenerationException {
        //based on generation type, prepare pdf document
        switch (generationType) {
            case TEMPLATE:
                Map<String, Object> mappings = new HashMap<>();
                com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId);
                String processName = translationHelper.getProcessName(process, locale);
                mappings.put("processname", processName);
                msWordService.generateForProcess(template, processId, null, mappings, WordTemplateOutputFormat.PDF,
                        temporaryFile.getAbsolutePath());
                break;
            case FIELD_LIST:
                pdfGenerationService.generate(processId, processDefId, null, temporaryFile, locale, true);
                break;
            case FORM:
                pdfGenerationService.generate(processId, processDefId, activityDefId, temporaryFile, locale, true);
                break;
        }
    }

    /**
     * Builds a document from the generated PDF, named after the process id, created as user admin
     * and indexed from process variables. try-with-resources closes the input stream once
     * addDocument returns or throws.
     */
    private WfDocument addDocument(String processId, Map<Long, String> indexMappings, Long documentClassId,
                                   File temporaryFile) throws IOException {
        try (InputStream inputStream = new FileInputStream(temporaryFile)) {
            DocumentDefinition documentDefinition = new DocumentDefinition();
            documentDefinition.setDocumentClassId(documentClassId);
            documentDefinition.setUserName("admin");
            documentDefinition.setIndexes(getIndexes(processId, indexMappings));
            documentDefinition.setInputStream(inputStream);
            documentDefinition.setFileName(processId + ".pdf");
            return documentService.addDocument(documentDefinition);
        }
    }

    /**
     * Deletes in insertion order; an exception from any delete stops the loop and replaces the
     * exception being handled in execute.
     */
    private void rollback(List<WfDocument> documents) {
        for (WfDocument document : documents) {
            documentService.deleteDocument(document);
        }
    }

    /**
     * Parses a JSON object whose keys become Long index ids and whose values are process variable
     * names; for example {"5":"amount"} maps 5 to "amount". Null or blank input gives an empty
     * map, so no indexes are set. Malformed JSON throws an IOException from the parser.
     */
    private Map<Long, String> getMappings(String mappingsJson) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        TypeReference<HashMap<Long, String>> typeRef
                = new TypeReference<HashMap<Long, String>>() {
        };
        return StringUtils.isNotBlank(mappingsJson) ? objectMapper.readValue(mappingsJson, typeRef) : new HashMap<>();
    }

    /**
     * Entries with a blank variable name are dropped. Date values are formatted as text, and any
     * other value is stored as the process context returns it.
     */
    private Map<Long, Object> getIndexes(String processId, Map<Long, String> indexMappings) {
        Map<Long, Object> indexes = new HashMap<>();
        Map<String, Object> processContext = processService.getProcessContext(processId);
        indexMappings.entrySet().stream().filter(entry -> StringUtils.isNotBlank(entry.getValue()))
                .forEach(entry -> {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Example: a Date for noon on the first day of a month is stored as
                    // "yyyy-MM-01 12:00:00", with the year and month filled in.
                    if (processContext.get(entry.getValue()) instanceof Date) {
                        indexes.put(entry.getKey(), formatter.format(processContext.get(entry.getValue())));
                    } else {
                        indexes.put(entry.getKey(), processContext.get(entry.getValue()));
                    }
                });
        return indexes;
    }

    /**
     * Copies the uploaded template into the configured working directory under a random UUID name,
     * so concurrent runs do not overwrite each other's copy; execute deletes the copy in its
     * finally block.
     */
    private File getTemplateFile(ComponentFile componentFile) throws IOException {
        String workingDir = systemParameterService.getParameter(DefinedSystemParameter.WORKING_DIRECTORY.getKey()).getValueString();
        File templateFile = Paths.get(workingDir, UUID.randomUUID() + ".docx").toFile();
        try (InputStream inputStream = componentFile.openInputStream()) {
            FileUtils.copyInputStreamToFile(inputStream, templateFile);
        }
        return templateFile;
    }

    /**
     * Looks up the XPDL package for the process definition and reports whether it holds an
     * activity of type 1 whose id equals activityDefId.
     */
    private boolean hasActivity(String processDefId, String activityDefId) {
        XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();
        org.enhydra.shark.xpdl.elements.Package processPackage = xpdlPackageManager.getPackageByProcessDefinitionId(processDefId);
        WorkflowProcess workflowProcess = processPackage.getWorkflowProcess(processDefId);
        Activities activities = workflowProcess.getActivities();
        return activities.toElements().stream().anyMatch(activityObject -> {
            Activity activity = activityObject;
            return activity.getActivityType() == 1 && activity.getId().equals(activityDefId);
        });
    }

    /**
     * Saves one result row per handled process. A failed row has no document id, and both kinds
     * make existsResult skip the process in later runs.
     */
    private void addResult(Long taskId, String procesId, boolean success, Long documentId) {
        SummaryResultEntity summaryResult = SummaryResultEntity.builder().taskId(taskId).processId(procesId)
                .success(success).documentId(documentId).build();
        resultService.save(summaryResult);
    }

    /**
     * Produces text such as "<generated label>: 3, <failed label>: 1", with both labels localized
     * for the given locale.
     */
    private String getTaskResult(Integer generated, Integer failed, Locale locale) {
        return MessageHelper.getMessage("generate_summary_pdf_summaries_generated", locale) + ": " + generated + ", " +
                MessageHelper.getMessage("generate_summary_pdf_summaries_failed", locale) + ": " + failed;
    }

    /**
     * Constant names must match the generationType parameter string exactly, because execute
     * converts it with valueOf.
     */
    private enum GenerationType {
        TEMPLATE, FIELD_LIST, FORM
    }

}
