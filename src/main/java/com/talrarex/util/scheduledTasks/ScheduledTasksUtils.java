/*
 * Resolves scheduled task metadata and call arguments from two sources: workflow components held
 * in the component registry, and plain methods loaded through plugin class loaders. Stored
 * parameter rows (type name, string value, position) become typed argument arrays via
 * PlusClassLoader and CoreTools. fillTaskAnnotations uses those arrays to find the reflected
 * Method, then copies its annotation-derived name, description, category and cancel flag onto a
 * task DTO. Component parameters are stored as JSON objects holding an id and a value, written by
 * createSingleJsonValue and read back by getComponentParameterId and getComponentValue. All state
 * is static: a logger and the registry fetched from the Spring context when the class is first
 * initialised.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.servlet.scheduledTasks.dto.ScheduledTaskDTO;
import com.talrarex.servlet.scheduledTasks.dto.ScheduledTaskParameterDTO;
import com.talrarex.util.CoreTools;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskComponentEntity;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskComponentService;
import com.valdador.pwfl.reflection.PluginClassLoaderRegistry;
import com.valdador.pwfl.reflection.exception.NoClassLoaderFoundException;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.context.i18n.LocaleContextHolder;

public class ScheduledTasksUtils {

    private static Logger log = Logger.getLogger(ScheduledTasksUtils.class);

    /**
     * Resolved once at class initialisation, so every getComponent scan, and with it isComponent
     * and isAvailable, reuses this same registry instance.
     */
    private static WorkflowComponentRegistry componentRegistry = SpringContext.getBean(WorkflowComponentRegistry.class);

    /**
     * Uses a fresh PlusClassLoader; any checked failure, such as an unknown type name or an
     * unparseable value, is rethrown wrapped in a RuntimeException.
     */
    public static TaskMethodArgs getMethodArgs(List<ScheduledTasksParametersTable> params) {
        try {
            PlusClassLoader loader = new PlusClassLoader();
            return ScheduledTasksUtils.getMethodArgs(params, loader);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds parallel arrays of parsed values and their classes, indexed by each row's stored
     * position rather than by list order. Example: rows (pos 1, java.lang.Integer, "5") and (pos
     * 0, java.lang.String, "a") give args ["a", 5] and classes [String, Integer]. Null or empty
     * input yields both arrays null, which Class.getMethod treats like an empty parameter list.
     */
    public static TaskMethodArgs getMethodArgs(List<ScheduledTasksParametersTable> params, PlusClassLoader loader) throws Exception {
        if (params == null || params.size() == 0) {
            return new TaskMethodArgs(null, null);
        }

        // Both arrays are sized to the row count, so positions must run from 0 to size-1 without
        // gaps. A position at or beyond the size throws ArrayIndexOutOfBoundsException, and a
        // duplicate position overwrites the earlier entry and leaves a null slot.
        Object[] methodArgs = new Object[params.size()];
        Class<?>[] methodArgsClasses = new Class[params.size()];
        for (ScheduledTasksParametersTable param : params) {
            String type = param.getParameter_type();
            String value = param.getParameter_value();
            Class<?> clazz;
            clazz = loader.forName(type);

            Object parsedValue;
            parsedValue = CoreTools.parseStringToObject(value, clazz);
            methodArgs[param.getParameter_position().intValue()] = parsedValue;
            methodArgsClasses[param.getParameter_position().intValue()] = clazz;
        }
        return new TaskMethodArgs(methodArgs, methodArgsClasses);
    }

    /**
     * Resolves the row's declared type and only checks that the new string can be parsed to it;
     * the value is not stored. A failed type lookup propagates as an exception instead of
     * returning false.
     */
    public static boolean validateParam(ScheduledTasksParametersTable param, String value) throws Exception {
        PlusClassLoader loader = new PlusClassLoader();
        String paramType = param.getParameter_type();
        Class<?> paramClass;
        paramClass = loader.forName(paramType);
        if (!CoreTools.isParseableToType(value, paramClass)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The return value is computed before the finally block closes both writers. Null is returned
     * only when printing fails; a null throwable, for example, ends in the catch branch.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;

        try {

            stringWriter = new StringWriter();
            // Autoflush makes each println push its text into stringWriter before toString reads
            // it.
            printWriter = new PrintWriter(stringWriter, true);
            throwable.printStackTrace(printWriter);
            return stringWriter.toString();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            printWriter.close();
            try {
                stringWriter.close();
            } catch (IOException ioe) {
                log.error(ioe.getMessage(), ioe);
            }
        }

        return null;
    }

    /**
     * The result is aligned with the method's parameters and holds each parameter's TaskParam, or
     * null where a parameter has none.
     */
    public static TaskParam[] getParametersAnnotations(Method method) {
        TaskParam[] annotations = new TaskParam[method.getParameterTypes().length];
        Annotation[][] paramAnnotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; ++i) {
            Annotation[] annotation = paramAnnotations[i];
            if (annotation != null && annotation.length > 0) {
                for (Annotation anno : annotation) {
                    if (anno instanceof TaskParam) {
                        annotations[i] = (TaskParam) anno;
                    }
                }
            }
        }

        return annotations;
    }

    /**
     * Always puts name, classname and returns. Only for methods carrying AdvancedTask does it add
     * annotationName, annotationDesc, category and cancelable. The params key is added only when
     * the method has parameters, as a list of ScheduledTaskParameterDTO.
     */
    public static Map<String, Object> getMethodInfo(Method method) {
        AdvancedTask anno = method.getAnnotation(AdvancedTask.class);

        Map<String, Object> result = new HashMap<String, Object>();

        result.put("name", method.getName());
        result.put("classname", method.getDeclaringClass().getName());
        result.put("returns", method.getReturnType().getName());

        AbstractI18N i18n = null;
        if (anno != null) {
            // The annotation's translator setting picks the message source; both read the current
            // locale from LocaleContextHolder. Empty keys map to an empty string without any
            // lookup.
            if (anno.translator() == AdvancedTask.Translator.I18N) {
                i18n = new I18N(LocaleContextHolder.getLocale());
            } else {
                i18n = new I18NCustom(LocaleContextHolder.getLocale());
            }

            result.put("annotationName", anno.name().isEmpty() ? "" : i18n.getStringSilent(anno.name()));
            result.put("annotationDesc", anno.description().isEmpty() ? "" : i18n.getStringSilent(anno.description()));
            result.put("category", anno.category());
            result.put("cancelable", anno.cancelable());
        }
        Class<?>[] parameterTypes = method.getParameterTypes();

        if (parameterTypes.length > 0) {
            List<ScheduledTaskParameterDTO> params = new ArrayList<ScheduledTaskParameterDTO>(parameterTypes.length);
            TaskParam[] annotations = getParametersAnnotations(method);
            for (int i = 0; i < parameterTypes.length; ++i) {
                Class<?> paramType = parameterTypes[i];
                TaskParam annotation = annotations[i];
                ScheduledTaskParameterDTO param = new ScheduledTaskParameterDTO();
                param.setType(paramType.getName());
                param.setPosition(i);
                // i18n exists only when the method is AdvancedTask-annotated, so a TaskParam on a
                // method without AdvancedTask contributes no name or description.
                if (annotation != null && anno != null) {
                    param.setAnnotationName(annotation.name().isEmpty() ? "" : i18n.getStringSilent(annotation.name()));
                    param.setAnnotationDesc(annotation.description().isEmpty() ? "" : i18n.getStringSilent(annotation.description()));
                }
                params.add(param);
            }
            result.put("params", params);
        }

        return result;
    }

    /**
     * A component's description in the map form that getMethodInfo gives for methods.
     */
    private static Map<String, Object> toMethodInfo(ScheduledTaskMethodDto info) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("name", info.getName());
        result.put("classname", info.getClassName());
        result.put("returns", info.getReturns());
        result.put("annotationName", info.getAnnotationName());
        result.put("annotationDesc", info.getAnnotationDesc());
        result.put("category", info.getCategory());
        result.put("cancelable", info.isCancelable());
        // Unlike getMethodInfo, params here are plain maps and the key is always present, possibly
        // as an empty list. fillTaskAnnotations converts each map back with
        // ScheduledTaskParameterDTO.valueOf.
        List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
        for (ScheduledTaskMethodDto.Parameter parameter : info.getParameters()) {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("type", parameter.getType());
            param.put("position", parameter.getPosition());
            param.put("annotationName", parameter.getAnnotationName());
            param.put("annotationDesc", parameter.getAnnotationDesc());
            params.add(param);
        }
        result.put("params", params);
        return result;
    }

    /**
     * Enriches the DTO in place. Available classes get their task-level annotation fields filled,
     * and unavailable ones are only flagged. Matching parameter DTOs then receive their annotation
     * name and description by position. Any exception, such as a missing method or a failed class
     * load, is logged at debug level and swallowed, which can leave the DTO partly filled.
     */
    public static void fillTaskAnnotations(ScheduledTaskDTO task, List<ScheduledTasksParametersTable> parameters) {
        try {
            log.debug("Pobieram informacje o zadaniu z adnotacji");
            Map<String, Object> methodInfo = null;
            List<ScheduledTaskParameterDTO> parametersInfo = null;
            String className = task.getClassName();
            boolean isComponent = isComponent(className);
            if (isAvailable(className)) {
                if (isComponent) {
                    ScheduledTask component = getComponent(className);
                    methodInfo = toMethodInfo(component.info());
                    parametersInfo = new LinkedList<ScheduledTaskParameterDTO>();
                    List<Map<String, Object>> paramMapInfo = (List<Map<String, Object>>) methodInfo.get("params");
                    for (Map<String, Object> paramMap : paramMapInfo) {
                        ScheduledTaskParameterDTO paramDto = ScheduledTaskParameterDTO.valueOf(paramMap);
                        parametersInfo.add(paramDto);
                    }
                } else {
                    // For plain tasks, the method is resolved by name plus parameter classes
                    // rebuilt from the stored rows. Stored types must therefore match the declared
                    // signature exactly, or getMethod throws and the catch below swallows it.
                    PluginClassLoaderRegistry classLoaderService = getClassLoaderService();
                    ClassLoader classLoader = classLoaderService.findClassLoader(className);
                    Class clazz = classLoader.loadClass(className);
                    TaskMethodArgs args = getMethodArgs(parameters, new PlusClassLoader());
                    Method method = clazz.getMethod(task.getMethodName(), args.getArgsClasses());

                    methodInfo = getMethodInfo(method);
                    // Null when the method takes no parameters, in which case the matching loop
                    // below is skipped.
                    parametersInfo = (List<ScheduledTaskParameterDTO>) methodInfo.get("params");
                }
                // For a method without AdvancedTask these four keys are absent, so null is passed
                // to each setter.
                task.setAnnotationName((String) methodInfo.get("annotationName"));
                task.setAnnotationDesc((String) methodInfo.get("annotationDesc"));
                task.setCategory((String) methodInfo.get("category"));
                task.setCancelable((Boolean) methodInfo.get("cancelable"));
            } else {
                // parametersInfo stays null here, so the task's parameters keep their existing
                // annotation text.
                task.setAvailable(false);
            }
            List<ScheduledTaskParameterDTO> taskParameters = task.getParameters();

            if (taskParameters != null && parametersInfo != null) {
                for (ScheduledTaskParameterDTO parameter : taskParameters) {
                    for (ScheduledTaskParameterDTO info : parametersInfo) {
                        // Pairs by position value; the first info entry with an equal position
                        // wins, and parameters with no match are left unchanged.
                        if (parameter.getPosition().equals(info.getPosition())) {
                            parameter.setAnnotationDesc(info.getAnnotationDesc());
                            parameter.setAnnotationName(info.getAnnotationName());
                            break;
                        }
                    }

                }
            }
        } catch (Exception e) {
            log.debug("Błąd podczas pobierania metody zadanie", e);
        }
    }

    /**
     * True when a registered component's declaring class has exactly this fully qualified name.
     */
    public static boolean isComponent(String classname) {
        return getComponent(classname) != null;
    }

    /**
     * Falls back to a stored component link keyed by the task id. A task whose class name matches
     * no registered component still counts as one if such a link exists.
     */
    public static boolean isComponent(ScheduledTasksTable task) {
        if (isComponent(task.getClass_name())) {
            return true;
        } else {
            ScheduledTaskComponentService service = ScheduledTasksUtils.getComponentService();
            ScheduledTaskComponentEntity found = service.findByScheduledTaskId(task.getId());
            return found != null;
        }
    }

    private static ScheduledTaskComponentService getComponentService() {
        return SpringContext.getBean(ScheduledTaskComponentService.class);
    }

    /**
     * An unknown id gives false. Unlike the table overload, this one has no stored-link fallback
     * and checks the class name only.
     */
    public static boolean isComponent(Long methodId) {
        ScheduledTasksTable method = ScheduledTasksTableDAO.getWithParameters(methodId);
        if (method == null) {
            return false;
        }
        return isComponent(method.getClass_name());
    }

    /**
     * Linear scan over the registry that returns the first component declared by the given class,
     * or null when none matches.
     */
    public static ScheduledTask getComponent(String classname) {
        for (ScheduledTask task : componentRegistry.getScheduledTasks()) {
            String name = task.getDeclaringClass().getName();
            if (name.equals(classname)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Component parameter values are stored as JSON objects such as {"id":"p1","value":"5"}. An
     * unparsable value or a missing key is logged and rethrown unchecked.
     */
    public static String getComponentParameterId(ScheduledTasksParametersTable tableParameter) {
        try {
            JSONObject json = new JSONObject(tableParameter.getParameter_value());
            return json.getString("id");
        } catch (JSONException ex) {
            log.error("Cannot parse " + tableParameter.getParameter_value(), ex);
            throw new RuntimeException(ex);
        }
    }

    public static String getComponentValue(ScheduledTasksParametersTable tableParameter) {
        try {
            JSONObject json = new JSONObject(tableParameter.getParameter_value());
            return json.getString("value");
        } catch (JSONException ex) {
            log.error("Cannot parse " + tableParameter.getParameter_value(), ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Rewrites each row's plain value into the id/value JSON form, pairing rows with JSON entries
     * by list index. Example: row value "5" with entry {"componentParamId":"p1"} becomes
     * {"id":"p1","value":"5"}. The array needs at least as many entries as there are rows, and
     * extra entries are ignored.
     */
    public static void replaceWithJsonValues(List<ScheduledTasksParametersTable> parameters, String jsonParams) throws JSONException {
        JSONArray jsonData = new JSONArray(jsonParams);
        for (int i = 0; i < parameters.size(); ++i) {
            // A missing index throws JSONException, and an entry that is not an object fails the
            // cast with ClassCastException.
            JSONObject jsonParam = (JSONObject) jsonData.get(i);
            ScheduledTasksParametersTable tableParameter = parameters.get(i);
            String id = jsonParam.getString("componentParamId");
            String value = tableParameter.getParameter_value();

            String jsonValue = createSingleJsonValue(id, value);
            tableParameter.setParameter_value(jsonValue);
        }
    }

    public static String createSingleJsonValue(String id, String value) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("value", value);
        return obj.toString();
    }

    /**
     * Registered components count as available without any class loader lookup. Otherwise a class
     * is available only if the plugin registry finds a loader for it. NoClassLoaderFoundException
     * means absent, and other failures are logged and also treated as absent.
     */
    public static boolean isAvailable(String className) {
        if (getComponent(className) != null) {
            return true;
        }
        try {
            getClassLoaderService().findClassLoader(className);
        } catch (NoClassLoaderFoundException ex) {
            return false;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Fetched from the Spring context on every call, unlike componentRegistry, which is looked up
     * once.
     */
    public static PluginClassLoaderRegistry getClassLoaderService() {
        return SpringContext.getBean(PluginClassLoaderRegistry.class);
    }
}
