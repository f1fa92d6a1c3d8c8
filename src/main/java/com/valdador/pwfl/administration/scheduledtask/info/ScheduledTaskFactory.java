/*
 * Each step interface returns the next one, so the compiler enforces the order: target, then first
 * run, then period. FinalizeStep then returns either itself or a ParameterValueStep that leads
 * back to it. Settings and parameter/value pairs may therefore be given in any order and number,
 * and createTask is the call that yields the id.
 */
package com.valdador.pwfl.administration.scheduledtask.info;

import com.valdador.pwfl.administration.scheduledtask.info.parameter.ComponentFileCandidate;

import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.Date;

import org.joda.time.LocalDate;

/**
 * Creates scheduled tasks step by step: the target (a component or a method), the first run, the
 * period, then the optional settings and parameter values, and finally createTask.
 */
public interface ScheduledTaskFactory {

    TargetStep beginTaskCreation();

    /**
     * The task runs either a registered component, named by id or by class name, or a plain
     * method; all four choices continue with the first run.
     */
    interface TargetStep {

        FirstRunStep fromComponentWithId(String componentId);

        FirstRunStep fromComponentWithClassName(String className);

        /**
         * The parameter classes select one overload by name and signature, as a reflective method
         * lookup does.
         */
        FirstRunStep fromMethod(Class<?> clazz, String methodName, Class<?>... parameterClasses);

        FirstRunStep fromMethod(Method method);
    }

    /**
     * The first run can be given as a java.util.Date, a java.time LocalDateTime or a Joda
     * LocalDateTime.
     */
    interface FirstRunStep {

        PeriodStep withFirstRun(Date date);

        PeriodStep withFirstRun(LocalDateTime localDateTime);

        PeriodStep withFirstRun(org.joda.time.LocalDateTime jodaLocalDateTime);
    }

    /**
     * The period is given in a single unit and only once, since each method leads to FinalizeStep,
     * which has no period methods; for example, a weekly task is withPeriodDays(7).
     */
    interface PeriodStep {

        FinalizeStep withPeriodMonths(long months);

        FinalizeStep withPeriodDays(long days);

        FinalizeStep withPeriodHours(long hours);

        FinalizeStep withPeriodMinutes(long minutes);
    }

    /**
     * Each setting returns this same step, so settings can come in any order and may be repeated.
     */
    interface FinalizeStep {

        FinalizeStep withName(String name);

        FinalizeStep withDescription(String description);

        /**
         * The chain still requires a period even for a run-once task.
         */
        FinalizeStep withRunOnce(boolean runOnce);

        FinalizeStep withCategory(String categoryName);

        FinalizeStep withActive(boolean active);

        FinalizeStep withSaveHistory(boolean saveHistory);

        /**
         * The parameter of a component task, by its id.
         */
        ParameterValueStep withParameter(String componentParameterId);

        /**
         * The parameter of a method task, by its position.
         */
        ParameterValueStep withParameter(int position);

        /**
         * Saves the task; returns its id.
         */
        Long createTask();
    }

    /**
     * Exactly one value per parameter, since each overload returns to FinalizeStep; the overloads
     * cover strings, numbers, booleans, dates and file candidates, boxed, primitive and as arrays.
     */
    interface ParameterValueStep {

        FinalizeStep withValue(String value);

        FinalizeStep withValue(Long value);

        FinalizeStep withValue(Integer value);

        FinalizeStep withValue(Double value);

        FinalizeStep withValue(Float value);

        FinalizeStep withValue(Short value);

        FinalizeStep withValue(Byte value);

        FinalizeStep withValue(Boolean value);

        FinalizeStep withValue(Date value);

        FinalizeStep withValue(java.time.LocalDate value);

        /**
         * The unqualified LocalDate here is the imported Joda type, distinct from the java.time
         * overload above.
         */
        FinalizeStep withValue(LocalDate value);

        /**
         * The unqualified LocalDateTime is the java.time type; the Joda one follows.
         */
        FinalizeStep withValue(LocalDateTime value);

        FinalizeStep withValue(org.joda.time.LocalDateTime value);

        FinalizeStep withValue(ComponentFileCandidate value);

        FinalizeStep withValue(String[] value);

        FinalizeStep withValue(Long[] value);

        FinalizeStep withValue(Integer[] value);

        FinalizeStep withValue(Double[] value);

        FinalizeStep withValue(Float[] value);

        FinalizeStep withValue(Short[] value);

        FinalizeStep withValue(Byte[] value);

        FinalizeStep withValue(Boolean[] value);

        FinalizeStep withValue(Date[] value);

        FinalizeStep withValue(java.time.LocalDate[] value);

        FinalizeStep withValue(LocalDate[] value);

        FinalizeStep withValue(LocalDateTime[] value);

        FinalizeStep withValue(org.joda.time.LocalDateTime[] value);

        FinalizeStep withValue(ComponentFileCandidate[] value);

        /**
         * Primitive overloads accept values without boxing; arrays of primitives follow.
         */
        FinalizeStep withValue(long value);

        FinalizeStep withValue(int value);

        FinalizeStep withValue(double value);

        FinalizeStep withValue(float value);

        FinalizeStep withValue(short value);

        FinalizeStep withValue(byte value);

        FinalizeStep withValue(boolean value);

        FinalizeStep withValue(long[] value);

        FinalizeStep withValue(int[] value);

        FinalizeStep withValue(double[] value);

        FinalizeStep withValue(float[] value);

        FinalizeStep withValue(short[] value);

        FinalizeStep withValue(byte[] value);

        FinalizeStep withValue(boolean[] value);
    }
}
