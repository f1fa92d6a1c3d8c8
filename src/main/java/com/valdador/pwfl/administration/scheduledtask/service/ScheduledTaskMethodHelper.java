/*
 * Builds reflective descriptions of task methods and turns stored parameter rows into argument
 * arrays. getMethodArgs loads each row's type, parses its stored string and places value and class
 * at the row's position. getMethodInfo reads the AdvancedTask and TaskParam annotations and
 * resolves their name and description keys through the translator the method annotation selects,
 * using the locale held by LocaleContextHolder for the current thread. Parameter classes are
 * mapped to component type names, with the string type as fallback.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.CoreTools;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.scheduledTasks.TaskMethodArgs;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.core.type.Types;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTaskMethodHelper {

    /**
     * Uses a new PlusClassLoader on every call and wraps any exception, checked or not, in a
     * RuntimeException.
     */
    public TaskMethodArgs getMethodArgs(List<ScheduledTasksParametersTable> params) {
        try {
            PlusClassLoader loader = new PlusClassLoader();
            return getMethodArgs(params, loader);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public TaskMethodArgs getMethodArgs(List<ScheduledTasksParametersTable> params, PlusClassLoader loader)
            throws Exception {
        // A null or empty list gives TaskMethodArgs with both arrays null, not empty arrays.
        if ((null == params) || (params.size() == 0)) {
            return new TaskMethodArgs(null, null);
        } else {
            // Both arrays are sized by row count and filled by stored position, so positions must
            // lie in 0..size-1. A position outside that range throws
            // ArrayIndexOutOfBoundsException, and a repeated position overwrites the earlier slot
            // and leaves another slot null; rows at positions 1 and 0 still fill slots 0 and 1
            // correctly.
            Object methodArgs[] = new Object[params.size()];
            Class<?>[] methodArgsClasses = new Class[params.size()];

            for (ScheduledTasksParametersTable param : params) {
                String type = param.getParameter_type();
                String value = param.getParameter_value();

                Class<?> clazz = loader.forName(type);
                Object parsedValue = CoreTools.parseStringToObject(value, clazz);

                methodArgs[param.getParameter_position()] = parsedValue;
                methodArgsClasses[param.getParameter_position()] = clazz;
            }

            return new TaskMethodArgs(methodArgs, methodArgsClasses);
        }
    }


    public ScheduledTaskMethodDto getMethodInfo(Method method) {
        AdvancedTask anno = method.getAnnotation(AdvancedTask.class);

        ScheduledTaskMethodDto taskDto = new ScheduledTaskMethodDto();
        taskDto.setName(method.getName());
        taskDto.setClassName(method.getDeclaringClass().getName());
        taskDto.setReturns(method.getReturnType().getName());
        taskDto.setDeprecated(isDeprecated(method));
        // The translator stays null when the method has no AdvancedTask annotation, which is why
        // parameter labels below also require the method annotation.
        AbstractI18N o = null;

        if (anno != null) {
        	if(anno.translator() == AdvancedTask.Translator.I18N) {
        		o = new I18N(LocaleContextHolder.getLocale());
        	}
        	else {
        		o = new I18NCustom(LocaleContextHolder.getLocale());
        	}
        	
            // Empty keys give an empty label without asking the translator.
            taskDto.setAnnotationName(anno.name().isEmpty() ? "" : o.getStringSilent(anno.name()));
            taskDto.setAnnotationDesc(anno.description().isEmpty() ? "" : o.getStringSilent(anno.description()));
    		taskDto.setCategory(anno.category());
    		taskDto.setCancelable(anno.cancelable());
        }

        Class<?>[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length > 0) {
            
            // Entries line up with parameter indexes and are null for parameters without
            // TaskParam.
            TaskParam[] annotations = getParametersAnnotations(method);
            
            List<ScheduledTaskMethodDto.Parameter> paramsDtoList = new LinkedList<>();

            for (int i = 0; i < parameterTypes.length; i++) {
            	Class<?> paramType = parameterTypes[i];
                TaskParam annotation = annotations[i];
                ScheduledTaskMethodDto.Parameter paramDto = new ScheduledTaskMethodDto.Parameter();
                paramDto.setType(paramType.getName());
                paramDto.setFieldType(convertClassToComponentType(paramType));
                // The position is the parameter index from 0, the same numbering the finder
                // expects of stored parameter positions.
                paramDto.setPosition(i);
                if (annotation != null && anno != null) {
                    paramDto.setAnnotationName(annotation.name().isEmpty() ? ""
                            : o.getStringSilent(annotation.name()));
                    paramDto.setAnnotationDesc(annotation.description().isEmpty() ? ""
                            : o.getStringSilent(annotation.description()));
                }
				paramsDtoList.add(paramDto);
            }
            taskDto.setParameters(paramsDtoList);
        }

        return taskDto;
    }
    
    /**
     * Slots for parameters without a TaskParam annotation stay null.
     */
    private TaskParam[] getParametersAnnotations(Method method) {        
        TaskParam[] annotations = new TaskParam[method.getParameterTypes().length];
        Annotation[][] paramAnnotations = method.getParameterAnnotations();
        
        for (int i = 0; i < annotations.length; i++) {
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
     * Classes that Types.typeOf rejects with IllegalArgumentException are reported as the string
     * type.
     */
    private String convertClassToComponentType(Class<?> clazz) {
        try {
            return Types.typeOf(clazz).name();
        } catch (IllegalArgumentException e) {
            return Types.STRING.name();
        }
    }

    /**
     * True when either the JDK Deprecated or the framework's own Deprecated annotation is on the
     * method or on its declaring class.
     */
    private boolean isDeprecated(Method method) {
        return method.isAnnotationPresent(Deprecated.class)
                || method.isAnnotationPresent(com.valdador.pwfl.util.annotation.Deprecated.class)
                || method.getDeclaringClass().isAnnotationPresent(Deprecated.class)
                || method.getDeclaringClass().isAnnotationPresent(com.valdador.pwfl.util.annotation.Deprecated.class);
    }

    /**
     * A null or empty value counts as valid without loading any class. Otherwise the declared type
     * is loaded with a new PlusClassLoader and CoreTools decides whether the text parses to it.
     */
    private boolean validateParam(ScheduledTasksParametersTable param, String value) throws Exception {
        if (StringUtils.isEmpty(value)) {
            return true;                                                        
        }

        PlusClassLoader loader = new PlusClassLoader();
        String paramType = param.getParameter_type();
        Class<?> paramClass = loader.forName(paramType);
        return CoreTools.isParseableToType(value, paramClass);
    }

}
