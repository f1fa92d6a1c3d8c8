/*
 * Defines a cancelable scheduled task that starts a workflow process. The definition method
 * declares the task id and five parameters, whose ids must match the @Param names on execute.
 * Execute checks the two required ids, builds a process definition and passes it to the injected
 * process service. The variablesMethod parameter decides whether variables are skipped, read from
 * an uploaded file or parsed from inline JSON, and each entry is then typed by its declared type
 * name.
 */
package com.valdador.pwfl.workflow.process;

import com.google.common.collect.Maps;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.customfile.ComponentFile;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.enhydra.shark.Shark;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

@ScheduledTask
@ScheduledTaskScript("scripts/create-process-form.js")
public class CreateProcessTask {

    /**
     * Read once at class initialisation from the Shark engine properties, so the engine must be up
     * before this class loads. The value is passed into every ProcessBuilderDefinition created
     * here.
     */
    private final static String ADMIN = Shark.getInstance().getProperties()
            .getProperty(
                    "SchedulerToolAgent.sharkUsername");

    @Autowired
    private ProcessService processService;


    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        // The package and process definition ids are required, while the variables method, the
        // inline variables and the variables file are optional. The file parameter reuses the
        // inline variables name key and differs only in its description.
        builder
                .id("create-process-task")
                .name("workflow.createprocess.name")
                .description("workflow.createprocess.description")
                .cancelable()
                .parameter()
                .id("packageId")
                .name("workflow.createprocess.packageid.name")
                .description("workflow.createprocess.packageid.description")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("processDefId")
                .name("workflow.createprocess.processid.name")
                .description("workflow.createprocess.processid.description")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("variablesMethod")
                .name("workflow.createprocess.variablesMethod.name")
                .description("workflow.createprocess.variablesMethod.description")
                .type(Types.STRING)
                .optional()
                .create()
                .parameter()
                .id("variables")
                .name("workflow.createprocess.variables.name")
                .description("workflow.createprocess.variables.description")
                .type(Types.STRING)
                .optional()
                .create()
                .parameter()
                .id("variablesFile")
                .name("workflow.createprocess.variables.name")
                .description("workflow.createprocess.variablesFile.description")
                .type(Types.FILE)
                .optional()
                .create();
    }

    public void execute(@Param("packageId") String packageId,
                        @Param("processDefId") String processDefId,
                        @Param("variables") String variables,
                        @Param("variablesFile") ComponentFile variablesFile,
                        @Param("variablesMethod") String variablesMethod) {

        // Blank ids fail here with IllegalArgumentException from Spring's Assert, before any
        // variables are read.
        Assert.hasText(packageId,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        Assert.hasText(processDefId,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");

        ProcessBuilderDefinition processBuilderDefinition = createProcessBuilderDefinition(packageId, processDefId, variables, variablesFile, variablesMethod);
        processService.createProcess(processBuilderDefinition);
    }

    private ProcessBuilderDefinition createProcessBuilderDefinition(String packageId,
                                                                    String processDefId,
                                                                    String variables,
                                                                    ComponentFile variablesFile,
                                                                    String variablesMethod) {
        ProcessBuilderDefinition processBuilderDefinition = new ProcessBuilderDefinition(
                processDefId, ADMIN, packageId);

        // No variables are attached when the method is null or EMPTY, compared case-insensitively.
        // Every other value goes on to readVariables.
        if (!(variablesMethod == null || variablesMethod.equalsIgnoreCase("EMPTY"))) {
            processBuilderDefinition.setVariables(readVariables(variables, variablesFile, variablesMethod));
        }
        return processBuilderDefinition;
    }

    private Map<String, Object> readVariables(String variables, ComponentFile variablesFile, String variablesMethod) {
        Gson gson = new Gson();
        Type type = new TypeToken<Collection<ProcessVariable>>() {
        }.getType();

        List<ProcessVariable> readVariables;
        // Only JSON_FILE, compared case-insensitively, reads the uploaded file. Any other value,
        // including unknown ones, parses the inline variables string, for example a JSON array of
        // objects with name, type and value fields.
        if (variablesMethod.equalsIgnoreCase("JSON_FILE")) {
            readVariables = readAsJsonFile(variablesFile, gson, type);
        } else {
            readVariables = readAsPlainJson(variables, gson, type);
        }

        // Conversion failures are rethrown as ReadProcessVariableException with the cause kept.
        // Examples are a non-numeric long, an unparseable date or an unknown type name.
        try {
            return mapVariables(readVariables);
        } catch (Exception e) {
            throw new ReadProcessVariableException("Error reading variables", e);
        }
    }

    /**
     * SneakyThrows lets the checked IOException from opening or reading the file escape without a
     * throws clause. That exception is not wrapped in ReadProcessVariableException.
     */
    @SneakyThrows
    private List<ProcessVariable> readAsJsonFile(ComponentFile variablesFile, Gson gson, Type type) {
        try (InputStream inputStream = variablesFile.openInputStream()) {
            // Reads the whole stream as UTF-8 lines and rejoins them with newline characters.
            // Try-with-resources closes the stream even when parsing fails.
            return gson.fromJson(String.join("\n", IOUtils.readLines(inputStream, StandardCharsets.UTF_8)), type);
        }
    }

    private List<ProcessVariable> readAsPlainJson(String variables, Gson gson, Type type) {
        return gson.fromJson(variables, type);
    }

    private Map<String, Object> mapVariables(List<ProcessVariable> variables) throws ParseException {
        Map<String, Object> result = Maps.newHashMap();
        // Type names are matched case-insensitively, and when two entries share a name the later
        // one replaces the earlier in the map. For example, name count with type LONG and value 42
        // becomes the Long 42 under count.
        for (ProcessVariable variable : variables) {
            String name = variable.getName();
            String value = variable.getValue();
            String type = variable.getType();
            if ("string".equalsIgnoreCase(type)) {
                result.put(name, value);
            } else if ("boolean".equalsIgnoreCase(type)) {
                // This conversion never fails: only the text true, in any case, gives true, and
                // anything else, including null, gives false.
                result.put(name, Boolean.valueOf(value));
            } else if ("long".equalsIgnoreCase(type)) {
                result.put(name, Long.valueOf(value));
            } else if ("double".equalsIgnoreCase(type)) {
                result.put(name, Double.valueOf(value));
            } else if ("date".equalsIgnoreCase(type)) {
                // A new formatter is created for each date variable and parses in the JVM default
                // time zone. Text that does not match the pattern raises ParseException.
                result.put(name, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value));
            } else {
                throw new IllegalArgumentException("Wrong type of variable: " + type);
            }
        }
        return result;
    }
}
