/*
 * Answers whether a task, class or parameter value belongs to a registered workflow component, and
 * reads and writes parameter values. Plain parameters store a raw string or a JSON array of
 * strings. Component parameters store a JSON object with an "id" and a "value" holding one string
 * or an array. Overloads taking a task and position find the parameter and choose the format from
 * the task's class name; overloads taking only the parameter choose it from the stored value's
 * shape. It also resolves parameter classes through plugin class loaders and formats method
 * signatures for messages.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskComponentEntity;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskParameterNotFoundException;
import com.valdador.pwfl.customfile.ComponentFile;
import com.valdador.pwfl.reflection.PluginClassLoaderRegistry;
import com.valdador.pwfl.reflection.exception.NoClassLoaderFoundException;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ScheduledTaskHelper {

    @Autowired
    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    private ScheduledTaskComponentService scheduledTaskComponentService;

    @Autowired
    private PluginClassLoaderRegistry pluginClassLoaderRegistry;

    public boolean isComponent(String classname) {
        return getComponent(classname) != null;
    }

    /**
     * Also true when the class is not a registered component but a component record exists for the
     * task id.
     */
    public boolean isComponent(ScheduledTasksTable task) {
        if (isComponent(task.getClass_name())) {
            return true;
        }

        return getComponentEntity(task.getId()).isPresent();

    }

    /**
     * Checks only the class name of the reloaded task, not any component record; an unknown id
     * gives false.
     */
    public boolean isComponent(Long methodId) {
        ScheduledTasksTable method = ScheduledTasksTableDAO.getWithParameters(methodId);
        if (method == null) {
            return false;
        }
        return isComponent(method.getClass_name());
    }

    public boolean isComponent(ScheduledTasksParametersTable parameterEntity) {
        return isComponentParameter(parameterEntity.getParameter_value());
    }

    /**
     * A value counts as a component value only when it parses as a JSON object with an "id" key;
     * blank text, JSON arrays and plain strings give false.
     */
    public boolean isComponentParameter(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(value);
            return json.has("id");
        } catch (JSONException e) {
            return false; // not json
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    public ScheduledTask getComponent(String classname) {
        // Linear scan over the declaring class names of registered tasks; the first match wins and
        // null means none.
        for (ScheduledTask task : componentRegistry.getScheduledTasks()) {
            String name = task.getDeclaringClass().getName();
            if (name.equals(classname))
                return task;
        }
        return null;
    }

    /**
     * Matches on the registered task's id rather than its class; the first match wins.
     */
    public Optional<ScheduledTask> getComponentById(String id) {
        for (ScheduledTask task : componentRegistry.getScheduledTasks()) {
            String taskId = task.getId();
            if (taskId.equals(id))
                return Optional.of(task);
        }
        return Optional.empty();
    }

    public Optional<ScheduledTaskComponentEntity> getComponentEntity(Long id) {
        ScheduledTaskComponentEntity componentEntity = scheduledTaskComponentService.findByScheduledTaskId(id);
        return Optional.ofNullable(componentEntity);
    }

    /**
     * The format is chosen from the task's class name, so a task linked to a component only by a
     * component record is read as plain here.
     */
    public List<String> getParameterValues(ScheduledTasksTable task, Integer position) {
        boolean isComponent = isComponent(task.getClass_name());
        return getParameterValues(getParameter(task, position), isComponent);
    }

    public List<String> getParameterValues(ScheduledTasksParametersTable tableParameter) {
        return getParameterValues(tableParameter, isComponent(tableParameter));
    }

    /**
     * SneakyThrows lets a JSONException from parsing escape unchecked. Plain ["a","b"] gives [a,
     * b]; component {"id":"x","value":["a"]} gives [a].
     */
    @SneakyThrows
    public List<String> getParameterValues(ScheduledTasksParametersTable tableParameter, boolean isComponent) {
        if (isComponent) {
            return getComponentArrayValue(tableParameter);
        }

        JSONArray arrayValue = new JSONArray(tableParameter.getParameter_value());
        return jsonArrayToList(arrayValue);
    }

    public String getParameterValue(ScheduledTasksTable task, Integer position) {
        boolean isComponent = isComponent(task.getClass_name());
        return getParameterValue(getParameter(task, position), isComponent);
    }

    public String getParameterValue(ScheduledTasksParametersTable tableParameter) {
        return getParameterValue(tableParameter, isComponent(tableParameter));
    }

    /**
     * Component values unwrap the "value" field and give null when it is absent; plain values are
     * returned as stored.
     */
    public String getParameterValue(ScheduledTasksParametersTable tableParameter, boolean isComponent) {
        if (isComponent) {
            return getComponentValue(tableParameter);
        } else {
            return tableParameter.getParameter_value();
        }
    }

    public void setParameterValues(ScheduledTasksTable task, Integer position, String[] values) {
        boolean isComponent = isComponent(task.getClass_name());
        setParameterValues(getParameter(task, position), values, isComponent);
    }

    public void setParameterValues(ScheduledTasksParametersTable tableParameter, String[] values) {
        setParameterValues(tableParameter, values, isComponent(tableParameter));
    }

    public void setParameterValues(ScheduledTasksParametersTable tableParameter, String[] values, boolean isComponent) {
        setParameterValues(tableParameter, Arrays.asList(values), isComponent);
    }

    public void setParameterValues(ScheduledTasksTable task, Integer position, List<String> values) {
        boolean isComponent = isComponent(task.getClass_name());
        setParameterValues(getParameter(task, position), values, isComponent);
    }

    public void setParameterValues(ScheduledTasksParametersTable tableParameter, List<String> values) {
        setParameterValues(tableParameter, values, isComponent(tableParameter));
    }

    /**
     * The component branch keeps the id already stored in the parameter, so the current value must
     * be a component object with an "id" or getComponentParameterId throws. The plain branch
     * replaces the value with a JSON array such as ["a","b"].
     */
    @SneakyThrows
    public void setParameterValues(ScheduledTasksParametersTable tableParameter, List<String> values, boolean isComponent) {
        if (isComponent) {
            String componentValue = createArrayJsonValue(getComponentParameterId(tableParameter), values);
            tableParameter.setParameter_value(componentValue);
        } else {
            String arrayValue = new JSONArray(values).toString();
            tableParameter.setParameter_value(arrayValue);
        }
    }

    public void setParameterValue(ScheduledTasksTable task, Integer position, String value) {
        boolean isComponent = isComponent(task.getClass_name());
        setParameterValue(getParameter(task, position), value, isComponent);
    }

    public void setParameterValue(ScheduledTasksParametersTable tableParameter, String value) {
        setParameterValue(tableParameter, value, isComponent(tableParameter));
    }

    /**
     * Same rule as the array setter: a component value keeps its existing id and replaces only
     * "value".
     */
    @SneakyThrows
    public void setParameterValue(ScheduledTasksParametersTable tableParameter, String value, boolean isComponent) {
        if (isComponent) {
            String componentValue = createSingleJsonValue(getComponentParameterId(tableParameter), value);
            tableParameter.setParameter_value(componentValue);
        } else {
            tableParameter.setParameter_value(value);
        }
    }

    /**
     * Returns the first parameter whose position equals the given one and throws
     * ScheduledTaskParameterNotFoundException when none does.
     */
    public ScheduledTasksParametersTable getParameter(ScheduledTasksTable task, Integer position) {
        return task.getScheduled_tasks_parameters().stream()
                .filter(parameter -> parameter.getParameter_position().equals(position))
                .findFirst()
                .orElseThrow(() -> new ScheduledTaskParameterNotFoundException(
                        String.format("Parameter of task with id %d at position %d could not be found", task.getId(), position)));
    }

    public boolean isFileType(String type) {
        return ComponentFile.class.getName().equals(type);
    }

    public boolean isFileTypeArray(String type) {
        // Array class names use the JVM form of "[L", the element class name and ";", so only a
        // one-dimensional ComponentFile array matches.
        return ComponentFile[].class.getName().equals(type);
    }

    public boolean isAnyFileType(String type) {
        return isFileType(type) || isFileTypeArray(type);
    }

    /**
     * Relies on types being stored as Class.getName() values, where array types start with "[".
     */
    public boolean isArray(ScheduledTasksParametersTable parameterEntity) {
        return parameterEntity.getParameter_type().startsWith("[");
    }


    /**
     * Throws a RuntimeException wrapping the JSONException when the value is not a JSON object or
     * has no "id".
     */
    public String getComponentParameterId(ScheduledTasksParametersTable tableParameter) {
        try {
            JSONObject json = new JSONObject(tableParameter.getParameter_value());
            return json.getString("id");
        } catch (JSONException ex) {
            log.error("Cannot parse " + tableParameter.getParameter_value(), ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Unlike getComponentParameterId, a value that is not a component object yields empty instead
     * of an exception.
     */
    public Optional<String> findComponentParameterId(ScheduledTasksParametersTable tableParameter) {
        if (!isComponentParameter(tableParameter.getParameter_value())) {
            return Optional.empty();
        }

        try {
            JSONObject json = new JSONObject(tableParameter.getParameter_value());
            return Optional.of(json.getString("id"));
        } catch (JSONException ex) {
            log.error("Cannot parse " + tableParameter.getParameter_value(), ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * A component object without "value" reads as an empty list.
     */
    public List<String> getComponentArrayValue(ScheduledTasksParametersTable tableParameter) {
        try {
            JSONObject json = new JSONObject(tableParameter.getParameter_value());
            JSONArray jsonValues = json.has("value") ? json.getJSONArray("value") : new JSONArray();
            return jsonArrayToList(jsonValues);
        } catch (JSONException ex) {
            log.error("Cannot parse " + tableParameter.getParameter_value(), ex);
            throw new RuntimeException(ex);
        }
    }

    public String getComponentValue(ScheduledTasksParametersTable tableParameter) {
        try {
            JSONObject json = new JSONObject(tableParameter.getParameter_value());
            return json.has("value") ? json.getString("value") : null;
        } catch (JSONException ex) {
            log.error("Cannot parse " + tableParameter.getParameter_value(), ex);
            throw new RuntimeException(ex);
        }
    }

    public String createArrayJsonValue(String id, List<String> value) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("value", value);
        return obj.toString();
    }

    /**
     * org.json drops a key whose value is null, so a null value is stored as the id alone and
     * reads back as null through getComponentValue.
     */
    public String createSingleJsonValue(String id, String value) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("value", value);
        return obj.toString();
    }

    private List<String> jsonArrayToList(JSONArray jsonArray) throws JSONException {
        List<String> values = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            values.add(jsonArray.getString(i));
        }
        return values;
    }

    /**
     * A class is available when it is a registered component or a plugin class loader is
     * registered for it; lookup errors other than a missing loader are logged and also give false.
     */
    public boolean isAvailable(String className) {
        if (getComponent(className) != null) {
            return true;
        }
        try {
            pluginClassLoaderRegistry.findClassLoader(className);
            return true;
        } catch (NoClassLoaderFoundException ex) {
            return false;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Only one-dimensional object array names get special handling: "[Lcom.x.Foo;" loads com.x.Foo
     * and returns the Foo[] class taken from a zero-length array. Other names, including primitive
     * and multi-dimensional arrays, go to findClass unchanged.
     */
    public Class<?> getParameterClass(String className) throws NoClassLoaderFoundException, ClassNotFoundException {
        if (className.startsWith("[")) {
            String elementDescriptor = className.substring(1);

            if (elementDescriptor.startsWith("L") && elementDescriptor.endsWith(";")) {
                String elementClassName = elementDescriptor.substring(1, elementDescriptor.length() - 1);
                Class<?> elementClass = findClass(elementClassName);
                return Array.newInstance(elementClass, 0).getClass();
            }
        }
        return findClass(className);
    }

    /**
     * The class loader is chosen per class name, so each plugin class loads through the loader
     * registered for it.
     */
    public Class<?> findClass(String className) throws NoClassLoaderFoundException, ClassNotFoundException {
        ClassLoader classLoader = pluginClassLoaderRegistry.findClassLoader(className);
        return classLoader.loadClass(className);
    }

    public static String prettyMethod(Class<?> clazz, String methodName, Class<?>... parametersClasses) {
        return prettyMethod(clazz, methodName, Arrays.asList(parametersClasses));
    }

    public static String prettyMethod(Class<?> clazz, String methodName, List<Class<?>> parametersClasses) {
        List<String> parametersClassNames = parametersClasses.stream()
                .map(Class::getSimpleName)
                .collect(Collectors.toList());
        return prettyMethod(clazz.getSimpleName(), methodName, parametersClassNames);
    }

    public static String prettyMethod(String className, String methodName, String... parameters) {
        return prettyMethod(className, methodName, Arrays.asList(parameters));
    }

    /**
     * For example "com.x.Foo", "run" and [String, int] give "Foo#run(String, int)", and an empty
     * parameter list gives "Foo#run()".
     */
    public static String prettyMethod(String className, String methodName, List<String> parameters) {
        return simpleClassName(className) +
                "#" +
                methodName +
                parameters.stream().collect(Collectors.joining(", ", "(", ")"));
    }

    /**
     * Converts a Class.getName() style name to its simple form, turning each '[' into a trailing
     * "[]".
     */
    public static String simpleClassName(String className) {
        if (className == null) {
            return "(null)";
        }
        // Every '[' in the name is counted, and that many leading characters are stripped.
        int arrayDimensions = (int) className.chars().filter(character -> character == '[').count();
        String rawClassName = className.substring(arrayDimensions);

        if (rawClassName.startsWith("L") && rawClassName.endsWith(";")) {
            rawClassName = rawClassName.substring(1, rawClassName.length() - 1);
        }

        // With no dot, lastIndexOf gives -1 and the whole name is kept. "[[Lcom.x.Foo;" has 2
        // dimensions, becomes "com.x.Foo", then "Foo", and returns "Foo[][]"; "[I" returns "I[]".
        String simpleClassName = rawClassName.substring(1 + rawClassName.lastIndexOf("."));
        StringBuilder simpleClassNameBuilder = new StringBuilder(simpleClassName);

        for (int i = 0; i < arrayDimensions; i++) {
            simpleClassNameBuilder.append("[]");
        }

        return simpleClassNameBuilder.toString();

    }
}
