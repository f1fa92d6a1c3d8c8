/*
 * Starts a workflow process from an advanced scheduled task. The task method checks the package
 * and process definition ids, builds a process definition, attaches any variables and hands the
 * definition to the process service. The variables string is first tried as a path to a JSON file;
 * if no such file exists, it is parsed as inline JSON. Each entry is then converted to a typed
 * value according to its declared type name.
 */
package com.valdador.pwfl.workflow.process;

import com.google.common.collect.Maps;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class CreateProcess {

    private static final Logger logger = LoggerFactory.getLogger(CreateProcess.class);

    /**
     * Read once at class initialisation from the Shark engine properties, so the engine must be
     * available before this class loads. The value is passed into every ProcessBuilderDefinition
     * built here.
     */
    private final static String ADMIN = Shark.getInstance().getProperties()
            .getProperty(
                    "SchedulerToolAgent.sharkUsername");

    @AdvancedTask(name = "workflow.createprocess.name",
            description = "workflow.createprocess.description",
            translator = AdvancedTask.Translator.I18N)
    @Deprecated(since = "4.2", forRemoval = true)
    public void createProcess(@TaskParam(name = "workflow.createprocess.packageid.name", description = "workflow.createprocess.packageid.description") String packageId,
                              @TaskParam(name = "workflow.createprocess.processid.name", description = "workflow.createprocess.processid.description") String processDefId,
                              @TaskParam(name = "workflow.createprocess.variables.name", description = "workflow.createprocess.variables.description") String variables) {
        // Both ids must be non-blank. Otherwise Spring's Assert throws IllegalArgumentException
        // before any service is touched.
        Assert.hasText(packageId,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        Assert.hasText(processDefId,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");

        ProcessService processService = ServiceFactory.getProcessService();

        ProcessBuilderDefinition processBuilderDefinition = createProcessBuilderDefinition(packageId, processDefId, variables);
        processService.createProcess(processBuilderDefinition);

    }

    private ProcessBuilderDefinition createProcessBuilderDefinition(String packageId, String processDefId, String variables) {
        ProcessBuilderDefinition processBuilderDefinition = new ProcessBuilderDefinition(
                processDefId, ADMIN, packageId);
        // Null or blank variables leave the definition's variables untouched.
        if (!StringUtils.isBlank(variables)) {
            processBuilderDefinition.setVariables(readVariables(variables));
        }
        return processBuilderDefinition;
    }

    private Map<String, Object> readVariables(String variables) {
        Gson gson = new Gson();
        Type type = new TypeToken<Collection<ProcessVariable>>() {
        }.getType();
        // A null result means the string is not an existing file path, so the same string is then
        // parsed as inline JSON. The expected content is, for example, a list of objects with
        // name, type and value fields.
        List<ProcessVariable> readVariables = readAsJsonFile(variables, gson, type);
        if (readVariables == null){
            readVariables = readAsPlainJson(variables, gson, type);
        }
        // Any failure while converting values surfaces as ReadProcessVariableException with the
        // cause attached. This includes number and date parse errors and unknown type names.
        try {
            return mapVariables(readVariables);
        } catch (Exception e) {
            throw new ReadProcessVariableException("Error reading variables", e);
        }
    }

    private List<ProcessVariable> readAsJsonFile(String path, Gson gson, Type type) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(path));
            return gson.fromJson(br, type);
        } catch (FileNotFoundException e) {
            return null;
        }finally{
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    logger.error("Error closing file [{}]", path, e);
                }
            }
        }
    }

    private List<ProcessVariable> readAsPlainJson(String variables, Gson gson, Type type) {
        return gson.fromJson(variables, type);
    }

    private Map<String, Object> mapVariables(List<ProcessVariable> variables) throws ParseException {
        Map<String, Object> result = Maps.newHashMap();
        // Type names are matched case-insensitively, and a later entry with the same name replaces
        // an earlier one. For example, name count with type LONG and value 42 becomes the Long 42
        // under count.
        for (ProcessVariable variable : variables) {
            String name = variable.getName();
            String value = variable.getValue();
            String type = variable.getType();
            if ("string".equalsIgnoreCase(type)) {
                result.put(name, value);
            } else if ("boolean".equalsIgnoreCase(type)) {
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
