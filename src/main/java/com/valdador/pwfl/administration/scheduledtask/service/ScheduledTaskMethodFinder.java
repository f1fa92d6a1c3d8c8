/*
 * Discovers methods usable as scheduled tasks, either by reflection on classes or from workflow
 * component tasks in the registry, and describes each as a ScheduledTaskMethodDto built by
 * ScheduledTaskMethodHelper. A reflected method passes the filter only if it is public and does
 * not share a name with a public method of AbstractAdvancedTask. It must also carry AdvancedTask
 * when the restricted-classes experimental feature is on and the caller did not ask for
 * unrestricted mode. Single-method lookups resolve classes and parameter types through
 * ScheduledTaskHelper and return an empty Optional instead of throwing when the class is
 * unavailable, positions are not 0..n-1, a parameter type cannot be loaded, or no such method
 * exists. Components are matched by class name alone.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.google.common.collect.Lists;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.ScheduledTasksFinder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskParameterNotFoundException;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.reflection.exception.NoClassLoaderFoundException;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ScheduledTaskMethodFinder {

    /**
     * Used to tell component class names from plain classes, to check availability, and to load
     * classes and parameter types.
     */
    @Autowired
	private ScheduledTaskHelper scheduledTaskHelper;
	
	@Autowired
	private ScheduledTaskMethodHelper scheduledTaskMethodHelper;
    
	@Autowired
	private WorkflowComponentRegistry workflowComponentRegistry;
	
	/**
	 * Read on every method check to see whether the restricted-classes feature is on.
	 */
	@Autowired
    private Experimental experimental;
	
	
	/**
	 * Find and return all scheduled task methods.
	 * 
	 * @return found scheduled task methods
	 * @throws Exception
	 */
	public List<ScheduledTaskMethodDto> findScheduledTaskMethods() throws Exception {
		
        // Found methods go through the filter in restricted mode (unrestricted is false), while
        // the registry's component tasks are appended unfiltered after them.
        List<Method> methods = ScheduledTasksFinder.findAll();
        
        List<ScheduledTaskMethodDto> methodDtos = getMethodsInfo(methods, false);
        List<ScheduledTaskMethodDto> foundMethodDtos = new LinkedList<>(methodDtos);
        
        List<ScheduledTask> scheduledTasks = workflowComponentRegistry.getScheduledTasks();
        
        for (ScheduledTask task : scheduledTasks) {
        	foundMethodDtos.add(task.info());
        }
        
		return foundMethodDtos;
	}
	
	/**
	 * Find and return scheduled task methods in selected class.
	 * 
	 * @param className	class to find methods in
	 * @return found scheduled task methods
	 * @throws NoClassLoaderFoundException 
	 * @throws ClassNotFoundException 
	 */
	public List<ScheduledTaskMethodDto> findScheduledTaskMethods(String className) throws NoClassLoaderFoundException, ClassNotFoundException {
		
		// A component class name yields just that component's info. Any other name yields the
		// class's own declared methods, not inherited ones, that pass the filter in restricted
		// mode.
		List<ScheduledTaskMethodDto> foundMethodDtos = new LinkedList<>();
		
		if (scheduledTaskHelper.isComponent(className)) {
		    ScheduledTask task = scheduledTaskHelper.getComponent(className);
			foundMethodDtos.add(task.info());
		}
		else {
		    Class<?> clazz = scheduledTaskHelper.findClass(className);
		    List<Method> methods = Lists.newArrayList(clazz.getDeclaredMethods());
		    foundMethodDtos.addAll(getMethodsInfo(methods, false));
		}
		
	    return foundMethodDtos;
	}
	
    /**
     * Find and return scheduled task method by provided task entity, if valid.
     * 
     * @return found task method dto
     * @throws NoClassLoaderFoundException
     * @throws ClassNotFoundException
     */
   public Optional<ScheduledTaskMethodDto> findScheduledTaskMethod(ScheduledTasksTable entity, boolean unrestricted) throws NoClassLoaderFoundException, ClassNotFoundException {
       // Rows are sorted by position and reduced to position and type. The overload below still
       // requires positions 0..n-1, so stored positions with a gap or a repeat, such as 0 and 2,
       // lead to an empty result.
       List<ScheduledTaskMethodParameter> methodParameters = entity.getScheduled_tasks_parameters().stream()
               .sorted(Comparator.comparing(ScheduledTasksParametersTable::getParameter_position))
               .map(this::toMethodParameter).collect(Collectors.toList());
       
       return findScheduledTaskMethod(entity.getClass_name(), entity.getMethod_name(), methodParameters, unrestricted);
   }
   
   private ScheduledTaskMethodParameter toMethodParameter(ScheduledTasksParametersTable parameterEntity) {
       return new ScheduledTaskMethodParameter(parameterEntity.getParameter_position(), parameterEntity.getParameter_type());
   }
	
   /**
    * Find and return scheduled task class by selected class name.
    * 
    * @param className	selected class name
    * @return found class
     * @throws ClassNotFoundException 
     * @throws NoClassLoaderFoundException 
    */
   public Optional<Class<?>> findScheduledTaskClass(String className) throws NoClassLoaderFoundException, ClassNotFoundException {
       // Empty when the helper reports the class unavailable; ofNullable also turns a null class
       // from findClass into an empty result.
       if (!scheduledTaskHelper.isAvailable(className)) {
           return Optional.empty();
       }
       
       return Optional.ofNullable(scheduledTaskHelper.findClass(className));
   }
   
    /**
     * Find and return scheduled task method by selected class name, method name and described parameters.
     * 
     * @param className	class name, describing class containing method
     * @param methodName	method name
     * @param methodParameters	describing parameters of the method
     * @return found method
     * @throws ClassNotFoundException 
     * @throws NoClassLoaderFoundException 
     */
    public Optional<ScheduledTaskMethodDto> findScheduledTaskMethod(String className, String methodName, List<ScheduledTaskMethodParameter> methodParameters, boolean unrestricted) throws NoClassLoaderFoundException, ClassNotFoundException {
        // Availability is checked before the component test, so an unavailable component also
        // gives an empty result.
        if (!scheduledTaskHelper.isAvailable(className)) {
            return Optional.empty();
        }
        
        // For components the info is returned without looking at methodName or methodParameters.
        if (scheduledTaskHelper.isComponent(className)) {
            ScheduledTask task = scheduledTaskHelper.getComponent(className);
            return Optional.of(task.info());
        }
        
        // Positions are compared in list order before any sorting, so the list must already be
        // ordered. For example, positions [1, 0] fail here even though together they cover 0..1.
        if (!hasConsecutiveParameters(methodParameters)) {
            return Optional.empty();
        }
        
        Class<?> clazz = scheduledTaskHelper.findClass(className);
        Class<?>[] taskMethodArgs;

        try {
            // A lambda cannot throw checked exceptions, so class lookup failures are wrapped in
            // the unchecked ScheduledTaskParameterNotFoundException and caught just below.
            taskMethodArgs = methodParameters.stream().sorted(Comparator.comparing(ScheduledTaskMethodParameter::getPosition))
                    .map(methodParameter -> {
                        try {
                            return scheduledTaskHelper.getParameterClass(methodParameter.getType());
                        } catch (NoClassLoaderFoundException | ClassNotFoundException e) {
                            throw new ScheduledTaskParameterNotFoundException(
                                    String.format("Failed to find parameter class %s for method %s in class %s",
                                            methodParameter.getType(),
                                            methodName,
                                            className), e);
                        }
                    })
                    .toArray(Class[]::new);
        } catch (ScheduledTaskParameterNotFoundException e) {
            // A missing parameter class is logged as a warning and any other failure as an error
            // with its stack trace; both give an empty result.
            log.warn(e.getMessage());
            return Optional.empty();
        } catch (Exception e) {
            log.error("Failed to find parameter classes for method {} in class {}", methodName, className, e);
            return Optional.empty();
        }
        
        try {
            // getDeclaredMethod needs the exact parameter classes and only searches the class
            // itself, so a method declared with int does not match a parameter resolved to
            // Integer, and an inherited method is not found.
            Method method = clazz.getDeclaredMethod(methodName, taskMethodArgs);
            
            if (!isMethodValidAdvancedScheduledTask(method, unrestricted)) {
                return Optional.empty();
            }
            
            ScheduledTaskMethodDto methodDto = scheduledTaskMethodHelper.getMethodInfo(method);
            return Optional.of(methodDto);
        } catch (NoSuchMethodException e) {
            return Optional.empty();
        }
    }
    
    private List<ScheduledTaskMethodDto> getMethodsInfo(List<Method> methods, boolean unrestricted) {
        return methods.stream()
                .filter(method -> isMethodValidAdvancedScheduledTask(method, unrestricted))
                .map(scheduledTaskMethodHelper::getMethodInfo)
                .collect(Collectors.toCollection(ArrayList::new));
    }
    
    /**
     * A method fails if its name matches an AbstractAdvancedTask method or if it is not public.
     * The AdvancedTask annotation is then required only when the caller is restricted and the
     * experimental feature is on, so a public unannotated method passes while the feature is off.
     */
    private boolean isMethodValidAdvancedScheduledTask(Method method, boolean unrestricted) {
        // Methods named like those of AbstractAdvancedTask are not scheduled task methods.
        Method[] taskMethods = AbstractAdvancedTask.class.getMethods();
        
        // getMethods also returns public methods inherited from Object, so names such as toString
        // or equals are excluded too, and any overload of a matching name is excluded regardless
        // of parameters.
        for (Method taskMethod : taskMethods) {
            if (method.getName().equals(taskMethod.getName())) {
                return false;
            }
        }
        
        if (!Modifier.isPublic(method.getModifiers())) {
            return false;
        }
        
        if (!unrestricted && experimental.hasFeature(ExperimentalFeature.RESTRICTED_SCHEDULED_TASK_CLASSES)) {
            if (!method.isAnnotationPresent(AdvancedTask.class)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Each position must equal its index in the list: [0, 1, 2] passes, [1, 2] fails, and an empty
     * list passes.
     */
    private boolean hasConsecutiveParameters(List<? extends ScheduledTaskMethodParameter> methodParameters) {
        for (int i = 0; i < methodParameters.size(); i++) {
            if (i != methodParameters.get(i).getPosition()) {
                return false;
            }
        }
        
        return true;
    }
}
