/*
 * Builds and saves a new scheduled task through a chain of step objects that all share one
 * ScheduledTasksTable entity. beginTaskCreation returns a target step. The target step fills in
 * the class, the method, the default name and description, and one parameter row per method
 * parameter. It leads to a first-run step, then a period step, then a finalize step that sets the
 * name, the flags, the category and the parameter values. Parameter values are only recorded as
 * declarations until createTask. createTask then, in one transaction, finds or creates the
 * category, turns file candidates into stored custom files, serializes each value into its
 * parameter row, validates the entity against the method and saves it. Each step returns only the
 * next one, so callers must go through the steps in that order.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.exception.ScheduledTaskParameterNotCompatibleException;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskFactory;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskNotFoundException;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskParameterNotFoundException;
import com.valdador.pwfl.administration.scheduledtask.info.parameter.ComponentFileCandidate;
import com.valdador.pwfl.administration.scheduledtask.parameter.ScheduledTaskParameterFinder;
import com.valdador.pwfl.administration.scheduledtask.parameter.ScheduledTaskParameterSelector;
import com.valdador.pwfl.administration.scheduledtask.parameter.ScheduledTaskParameterSerializer;
import com.valdador.pwfl.administration.scheduledtask.parameter.ScheduledTaskParameterTypes;
import com.valdador.pwfl.customfile.ComponentFile;
import com.valdador.pwfl.customfile.ComponentFileImpl;
import com.valdador.pwfl.customfile.CustomFile;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Component
public class ScheduledTaskFactoryImpl implements ScheduledTaskFactory {

    @Autowired
    private ScheduledTaskService scheduledTaskService;
    @Autowired
    private ScheduledTaskHelper scheduledTaskHelper;
    @Autowired
    private ScheduledTaskParameterSerializer scheduledTaskParameterSerializer;
    @Autowired
    private ScheduledTaskMethodHelper scheduledTaskMethodHelper;
    @Autowired
    private ScheduledTaskEntityMethodValidator scheduledTaskEntityMethodValidator;
    @Autowired
    private ScheduledTaskParameterFinder scheduledTaskParameterFinder;
    @Autowired
    private CustomFileService customFileService;
    /**
     * Used only by FinalizeStepImpl.createTask, which opens a transaction with it around
     * finalizeTaskCreation.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    @Override
    public TargetStep beginTaskCreation() {
        // Each call starts a separate builder with its own new entity, so two builders never share
        // an entity or a declaration list.
        return new TargetStepImpl();
    }

    /**
     * Turns the recorded finalize state into a saved task and returns the id read from the entity
     * after addScheduledTask. The order is fixed: category first, then parameter values, then
     * validation, then the save. Validation therefore sees the serialized values, and nothing is
     * saved when serialization or validation throws.
     */
    @Transactional
    protected Long finalizeTaskCreation(FinalizeStepImpl finalizeStep) {
        String categoryName = finalizeStep.getCategoryName();
        List<ParameterValueDeclaration> parameterValueDeclarations = finalizeStep.getParameterValueDeclarations();
        ScheduledTasksTable newEntity = finalizeStep.getNewEntity();
        ScheduledTaskMethodDto methodDto = finalizeStep.getMethodDto();

        // A null or blank category name leaves the entity's category untouched. Otherwise the
        // category is looked up by name, and a new one is saved only when none exists, so repeated
        // tasks reuse the same category row.
        if (StringUtils.isNotBlank(categoryName)) {
            ScheduledTaskCategory taskCategory = ScheduledTaskCategoryDAO.getByName(categoryName);
            if (taskCategory == null) {
                taskCategory = new ScheduledTaskCategory(categoryName);
                ScheduledTaskCategoryDAO.save(taskCategory);
            }
            newEntity.setCategory(taskCategory);
        }

        // Declarations are handled in the order they were recorded. A parameter that was given a
        // value twice is therefore written twice, and the later declaration is written last.
        for (ParameterValueDeclaration parameterValueDeclaration : parameterValueDeclarations) {
            ScheduledTaskParameterSelector selector = parameterValueDeclaration.selector;
            // Declarations hold only the selector, so the parameter row is resolved again here.
            // This lookup sits outside the try block, so a missing row surfaces as
            // ScheduledTaskParameterNotFoundException rather than ServiceException.
            ScheduledTasksParametersTable newEntityParameter = scheduledTaskParameterFinder.findInEntity(newEntity)
                    .by(selector)
                    .orElseThrow(() -> new ScheduledTaskParameterNotFoundException(String.format("Parameter at %s not found", selector)));
            try {
                // Conversion must come before serialization. File declarations carry ComponentFile
                // as their class but still hold ComponentFileCandidate values until this call
                // replaces them. Any failure here, including I/O errors from copying files, is
                // wrapped in a ServiceException that names the selector.
                performFinalValueConversion(parameterValueDeclaration);
                scheduledTaskParameterSerializer.serializeTo(
                        newEntityParameter,
                        parameterValueDeclaration.valueClass,
                        parameterValueDeclaration.value
                );
            } catch (Exception e) {
                throw new ServiceException(String.format("Error occurred while serializing scheduled task value for parameter with %s", selector), e);
            }
        }

        // Runs the validator on the entity, its filled parameter rows and the method description,
        // with the flag set to true, before anything is saved.
        scheduledTaskEntityMethodValidator.validateEntityParametersAgainstMethod(newEntity, methodDto, true);

        scheduledTaskService.addScheduledTask(newEntity);

        return newEntity.getId();
    }

    /**
     * Only ComponentFile and ComponentFile[] declarations are changed. Every other value class
     * passes through untouched. The declaration's value is replaced in place, which is why
     * ParameterValueDeclaration keeps a settable value.
     */
    private void performFinalValueConversion(ParameterValueDeclaration parameterValueDeclaration) {
        Class<?> valueClass = parameterValueDeclaration.valueClass;
        if (valueClass.equals(ComponentFile[].class)) {
            // The public array overload rejects a null array, so this cast always sees an array. A
            // null element inside it becomes a null ComponentFile through toComponentFile.
            ComponentFileCandidate[] fileCandidateArray = (ComponentFileCandidate[]) parameterValueDeclaration.value;
            ComponentFile[] fileValue = Arrays.stream(fileCandidateArray)
                    .map(this::toComponentFile)
                    .toArray(ComponentFile[]::new);
            parameterValueDeclaration.value = fileValue;
        } else if (valueClass.equals(ComponentFile.class)) {
            ComponentFileCandidate fileCandidate = (ComponentFileCandidate) parameterValueDeclaration.value;
            ComponentFile fileValue = this.toComponentFile(fileCandidate);
            parameterValueDeclaration.value = fileValue;
        }
    }

    // Copies the candidate's content into a newly created custom file
    @SneakyThrows
    private ComponentFile toComponentFile(ComponentFileCandidate componentFileCandidate) {
        // A null candidate yields a null file and creates nothing, so an unset single-file
        // parameter is serialized as null.
        if (componentFileCandidate == null) {
            return null;
        }

        // A new custom file is created for every candidate, even when two candidates share a name
        // or content. It is created with the candidate's file name, then fetched by the returned
        // id so its content can be written.
        Long id = customFileService.createNewFile(componentFileCandidate.getFileName());
        CustomFile customFile = customFileService.getFile(id);
        // Both streams are closed when the copy ends or fails. An IOException escapes unchecked
        // through SneakyThrows and is wrapped by the caller's catch block.
        try (InputStream candidateInputStream = componentFileCandidate.openInputStream();
             OutputStream customFileOutputStream = customFile.openOutputStream()) {

            IOUtils.copy(candidateInputStream, customFileOutputStream);
        }

        return new ComponentFileImpl(customFile);
    }

    /**
     * Last step of the chain. It edits the shared entity directly for scalar fields but only
     * queues parameter values, and its getters are private so that only the enclosing factory and
     * the value steps read its state.
     */
    @Getter(AccessLevel.PRIVATE)
    public class FinalizeStepImpl implements FinalizeStep {
        private final ScheduledTasksTable newEntity;
        private final ScheduledTaskMethodDto methodDto;
        /**
         * Held aside rather than set on the entity, because the category may need to be created
         * first. The last withCategory call wins.
         */
        private String categoryName;
        /**
         * Filled by the value steps through saveParameterValueDeclaration and read once by
         * finalizeTaskCreation.
         */
        private final List<ParameterValueDeclaration> parameterValueDeclarations = new ArrayList<>();

        /**
         * Overrides the default name that applyMethodDto copied from the method annotation.
         * withDescription does the same for the description.
         */
        public FinalizeStep withName(@NonNull String name) {
            newEntity.setName(name);

            return this;
        }

        public FinalizeStep withDescription(@NonNull String description) {
            newEntity.setDescription(description);

            return this;
        }

        @Override
        public FinalizeStepImpl withRunOnce(boolean runOnce) {
            // Chooses between the two plan modes only. The period set in the earlier step stays on
            // the entity either way.
            newEntity.setPlanMode(runOnce ? PlanMode.RUN_ONCE : PlanMode.PERIODIC);

            return this;
        }

        @Override
        public FinalizeStepImpl withCategory(@NonNull String categoryName) {
            this.categoryName = categoryName;

            return this;
        }

        @Override
        public FinalizeStepImpl withActive(boolean active) {
            newEntity.setIs_active(active);

            return this;
        }

        @Override
        public FinalizeStepImpl withSaveHistory(boolean saveHistory) {
            newEntity.setSaveHistory(saveHistory);

            return this;
        }


        /**
         * Selects a parameter by its component parameter id and returns the component variant of
         * the value step, which widens numbers to Long and Double. An unknown id fails here, at
         * declaration time, rather than later in createTask.
         */
        @Override
        public ComponentParameterValueStepImpl withParameter(@NonNull String componentParameterId) {
            ScheduledTaskParameterSelector selector = new ScheduledTaskParameterSelector(componentParameterId, null);
            ScheduledTasksParametersTable newEntityParameter = scheduledTaskParameterFinder.findInEntity(newEntity)
                    .by(selector)
                    .orElseThrow(() -> new ScheduledTaskParameterNotFoundException(String.format("Parameter with %s not found", selector)));

            return new ComponentParameterValueStepImpl(this, selector, newEntityParameter);
        }

        /**
         * Selects a parameter by position and returns the plain value step, which records each
         * value under the exact class of the overload used.
         */
        @Override
        public ParameterValueStepImpl withParameter(int position) {
            ScheduledTaskParameterSelector selector = new ScheduledTaskParameterSelector(null, position);
            ScheduledTasksParametersTable newEntityParameter = scheduledTaskParameterFinder.findInEntity(newEntity)
                    .by(selector)
                    .orElseThrow(() -> new ScheduledTaskParameterNotFoundException(String.format("Parameter with %s not found", selector)));

            return new ParameterValueStepImpl(this, selector, newEntityParameter);
        }

        @Override
        public Long createTask() {
            // Runs finalizeTaskCreation inside a transaction from a TransactionTemplate over the
            // injected manager. An exception thrown from it rolls that transaction back and
            // reaches the caller.
            return new TransactionTemplate(transactionManager).execute(status -> finalizeTaskCreation(this));
        }

        private FinalizeStepImpl(ScheduledTasksTable newEntity, ScheduledTaskMethodDto methodDto) {
            this.newEntity = newEntity;
            this.methodDto = methodDto;
        }
    }

    /**
     * Records one value for the selected parameter and hands back the finalize step. Most
     * overloads tag the value with its Java class, while date overloads first convert to Joda
     * types. newEntityParameter is read only to decide how a java.util.Date should be interpreted.
     */
    public class ParameterValueStepImpl implements ParameterValueStep {
        protected FinalizeStepImpl finalizeStep;
        protected ScheduledTaskParameterSelector selector;
        protected ScheduledTasksParametersTable newEntityParameter;

        /**
         * Wrapper overloads record the wrapper class, for example Integer.class, and accept null
         * values, which are queued as null.
         */
        @Override
        public FinalizeStepImpl withValue(String value) {
            this.saveParameterValueDeclaration(String.class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(Long value) {
            this.saveParameterValueDeclaration(Long.class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(Integer value) {
            this.saveParameterValueDeclaration(Integer.class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(Double value) {
            this.saveParameterValueDeclaration(Double.class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(Float value) {
            this.saveParameterValueDeclaration(Float.class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(Short value) {
            this.saveParameterValueDeclaration(Short.class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(Byte value) {
            this.saveParameterValueDeclaration(Byte.class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(Boolean value) {
            this.saveParameterValueDeclaration(Boolean.class, value);
            return finalizeStep;
        }

        /**
         * A java.util.Date has no fixed meaning here, so the declared parameter type decides it. A
         * parameter declared with the LOCAL_DATE_TIME representation class name gets a Joda
         * LocalDateTime, and one declared with LOCAL_DATE gets a Joda LocalDate. Any other type is
         * rejected immediately with ScheduledTaskParameterNotCompatibleException.
         */
        @Override
        public FinalizeStepImpl withValue(Date value) {
            String parameterClassName = newEntityParameter.getParameter_type();
            boolean isLocalDateTime = ScheduledTaskParameterTypes.LOCAL_DATE_TIME
                    .getRepresentationClass().getName()
                    .equals(parameterClassName);
            boolean isLocalDate = ScheduledTaskParameterTypes.LOCAL_DATE
                    .getRepresentationClass().getName()
                    .equals(parameterClassName);
            if (isLocalDateTime) {
                org.joda.time.LocalDateTime jodaDateTimeValue = org.joda.time.LocalDateTime.fromDateFields(value);
                return withValue(jodaDateTimeValue);
            } else if (isLocalDate) {
                // fromDateFields reads the date's fields in the default zone and keeps only the
                // year, month and day. A Date at 23:30 local time gives that same day with the
                // time dropped.
                LocalDate jodaDateValue = LocalDate.fromDateFields(value);
                return withValue(jodaDateValue);
            } else {
                throw new ScheduledTaskParameterNotCompatibleException(String.format("Tried to assign date value to parameter of type %s", parameterClassName));
            }
        }

        @Override
        public FinalizeStepImpl withValue(java.time.LocalDate value) {
            // java.time values are converted to Joda and routed through the Joda overload, so the
            // declaration is recorded as Joda LocalDate.
            LocalDate jodaLocalDate = toJodaLocalDate(value);
            return withValue(jodaLocalDate);
        }

        @Override
        public FinalizeStepImpl withValue(LocalDate value) {
            this.saveParameterValueDeclaration(LocalDate.class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(LocalDateTime value) {
            org.joda.time.LocalDateTime jodaDateTimeValue = toJodaLocalDateTime(value);
            return withValue(jodaDateTimeValue);
        }

        @Override
        public FinalizeStepImpl withValue(org.joda.time.LocalDateTime value) {
            this.saveParameterValueDeclaration(org.joda.time.LocalDateTime.class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(ComponentFileCandidate value) {
            // The candidate is stored under ComponentFile.class, not its own class.
            // performFinalValueConversion relies on that class to find it and swap in a real file
            // at createTask time.
            this.saveParameterValueDeclaration(ComponentFile.class, value);
            return finalizeStep;
        }

        /**
         * Object-array overloads reject a null array through Lombok's NonNull check and record the
         * array class, for example String[].class.
         */
        @Override
        public FinalizeStepImpl withValue(@NonNull String[] value) {
            this.saveParameterValueDeclaration(String[].class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull Long[] value) {
            this.saveParameterValueDeclaration(Long[].class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull Integer[] value) {
            this.saveParameterValueDeclaration(Integer[].class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull Double[] value) {
            this.saveParameterValueDeclaration(Double[].class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull Float[] value) {
            this.saveParameterValueDeclaration(Float[].class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull Short[] value) {
            this.saveParameterValueDeclaration(Short[].class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull Byte[] value) {
            this.saveParameterValueDeclaration(Byte[].class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull Boolean[] value) {
            this.saveParameterValueDeclaration(Boolean[].class, value);
            return finalizeStep;
        }

        /**
         * Same rule as the single Date overload, applied to every element, and decided by the
         * declared array types. An empty array becomes an empty Joda array of the chosen kind.
         */
        @Override
        public FinalizeStepImpl withValue(Date[] value) {
            String parameterClassName = newEntityParameter.getParameter_type();
            boolean isLocalDateTimeArray = ScheduledTaskParameterTypes.LOCAL_DATE_TIME_ARRAY
                    .getRepresentationClass().getName()
                    .equals(parameterClassName);
            boolean isLocalDateArray = ScheduledTaskParameterTypes.LOCAL_DATE_ARRAY
                    .getRepresentationClass().getName()
                    .equals(parameterClassName);
            if (isLocalDateTimeArray) {
                org.joda.time.LocalDateTime[] jodaDateTimeValueArray = Arrays.stream(value)
                        .map(org.joda.time.LocalDateTime::fromDateFields)
                        .toArray(org.joda.time.LocalDateTime[]::new);
                return withValue(jodaDateTimeValueArray);
            } else if (isLocalDateArray) {
                LocalDate[] jodaDateValueArray = Arrays.stream(value)
                        .map(LocalDate::fromDateFields)
                        .toArray(LocalDate[]::new);
                return withValue(jodaDateValueArray);
            } else {
                throw new ScheduledTaskParameterNotCompatibleException(String.format("Tried to assign date value to parameter of type %s", parameterClassName));
            }
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull java.time.LocalDate[] value) {
            // Converts each element with toJodaLocalDate, then records the result under the Joda
            // LocalDate[] class. Null elements stay null.
            LocalDate[] localDateValueArray = Arrays.stream(value)
                    .map(this::toJodaLocalDate)
                    .toArray(LocalDate[]::new);
            return withValue(localDateValueArray);
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull LocalDate[] value) {
            this.saveParameterValueDeclaration(LocalDate[].class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull LocalDateTime[] value) {
            org.joda.time.LocalDateTime[] localDateTimeValueArray = Arrays.stream(value)
                    .map(this::toJodaLocalDateTime)
                    .toArray(org.joda.time.LocalDateTime[]::new);
            return withValue(localDateTimeValueArray);
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull org.joda.time.LocalDateTime[] value) {
            this.saveParameterValueDeclaration(org.joda.time.LocalDateTime[].class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull ComponentFileCandidate[] value) {
            this.saveParameterValueDeclaration(ComponentFile[].class, value);
            return finalizeStep;
        }

        /**
         * Primitive overloads record the primitive class, for example Long.TYPE rather than
         * Long.class, so the serializer can tell a primitive from a wrapper. The value itself is
         * autoboxed to fit the Object slot.
         */
        @Override
        public FinalizeStepImpl withValue(long value) {
            this.saveParameterValueDeclaration(Long.TYPE, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(int value) {
            this.saveParameterValueDeclaration(Integer.TYPE, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(double value) {
            this.saveParameterValueDeclaration(Double.TYPE, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(float value) {
            this.saveParameterValueDeclaration(Float.TYPE, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(short value) {
            this.saveParameterValueDeclaration(Short.TYPE, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(byte value) {
            this.saveParameterValueDeclaration(Byte.TYPE, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(boolean value) {
            this.saveParameterValueDeclaration(Boolean.TYPE, value);
            return finalizeStep;
        }

        /**
         * Primitive-array overloads record the primitive array class, for example long[].class,
         * and keep the array unchanged.
         */
        @Override
        public FinalizeStepImpl withValue(@NonNull long[] value) {
            this.saveParameterValueDeclaration(long[].class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull int[] value) {
            this.saveParameterValueDeclaration(int[].class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull double[] value) {
            this.saveParameterValueDeclaration(double[].class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull float[] value) {
            this.saveParameterValueDeclaration(float[].class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull short[] value) {
            this.saveParameterValueDeclaration(short[].class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull byte[] value) {
            this.saveParameterValueDeclaration(byte[].class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull boolean[] value) {
            this.saveParameterValueDeclaration(boolean[].class, value);
            return finalizeStep;
        }

        /**
         * A null input returns null, so a null java.time value is queued as a null Joda value.
         */
        protected LocalDate toJodaLocalDate(java.time.LocalDate localDate) {
            if (localDate == null) {
                return null;
            }

            // Goes through a Date at start of day in the system zone. fromDateFields then reads
            // the fields back in the default zone, so the same year, month and day come out.
            ZonedDateTime zonedDateTimeValue = localDate.atStartOfDay()
                    .atZone(ZoneId.systemDefault());
            Date dateValue = Date.from(zonedDateTimeValue.toInstant());
            return LocalDate.fromDateFields(dateValue);
        }

        /**
         * Same round trip as toJodaLocalDate, but it keeps the time of day. It interprets the
         * value in the system zone, and fromDateFields reads it back in the default zone.
         */
        protected org.joda.time.LocalDateTime toJodaLocalDateTime(LocalDateTime localDateTime) {
            if (localDateTime == null) {
                return null;
            }

            ZonedDateTime zonedDateTimeValue = localDateTime.atZone(ZoneId.systemDefault());
            Date dateValue = Date.from(zonedDateTimeValue.toInstant());
            return org.joda.time.LocalDateTime.fromDateFields(dateValue);
        }

        /**
         * Appends to the shared list on the finalize step. Nothing is checked against the
         * parameter's declared type until serialization and validation in createTask.
         */
        protected void saveParameterValueDeclaration(Class<?> valueClass, Object value) {
            finalizeStep.getParameterValueDeclarations().add(
                    new ParameterValueDeclaration(this.selector, valueClass, value)
            );
        }

        private ParameterValueStepImpl(FinalizeStepImpl finalizeStep, ScheduledTaskParameterSelector selector, ScheduledTasksParametersTable newEntityParameter) {
            this.finalizeStep = finalizeStep;
            this.selector = selector;
            this.newEntityParameter = newEntityParameter;
        }
    }

    /**
     * One queued assignment: which parameter, which class the serializer should use, and the raw
     * value.
     */
    @Getter
    @Setter
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    private static class ParameterValueDeclaration {
        private ScheduledTaskParameterSelector selector;
        private Class<?> valueClass;
        /**
         * Mutable, because performFinalValueConversion replaces file candidates with stored files
         * before serialization.
         */
        private Object value;
    }

    /**
     * Value step used when a parameter is chosen by component id. Integer kinds (Integer, Short,
     * Byte, int, short, byte) are widened to Long and float kinds to Double, and primitives are
     * boxed, so component parameters are only ever recorded as Long, Double, Boolean or their
     * arrays.
     */
    public class ComponentParameterValueStepImpl extends ParameterValueStepImpl {
        private ComponentParameterValueStepImpl(FinalizeStepImpl finalizeStep, ScheduledTaskParameterSelector selector, ScheduledTasksParametersTable newEntityParameter) {
            super(finalizeStep, selector, newEntityParameter);
        }

        @Override
        public FinalizeStepImpl withValue(Integer value) {
            // The conditional's type is Long, so this calls the inherited Long overload. For
            // example, Integer 5 becomes 5L recorded under Long.class, and null stays null.
            return this.withValue(value != null ? value.longValue() : null);
        }

        @Override
        public FinalizeStepImpl withValue(Float value) {
            // Widening a float to double keeps the float's binary value. For example, 0.1f is
            // recorded as the Double 0.10000000149011612.
            return this.withValue(value != null ? value.doubleValue() : null);
        }

        @Override
        public FinalizeStepImpl withValue(Short value) {
            return this.withValue(value != null ? value.longValue() : null);
        }

        @Override
        public FinalizeStepImpl withValue(Byte value) {
            return this.withValue(value != null ? value.longValue() : null);
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull Integer[] value) {
            // Converts element by element and keeps null elements as null, then records the array
            // as Long[].
            Long[] longValues = Arrays.stream(value)
                    .map(number -> number != null ? number.longValue() : null)
                    .toArray(Long[]::new);
            return this.withValue(longValues);
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull Float[] value) {
            Double[] doubleValues = Arrays.stream(value)
                    .map(number -> number != null ? number.doubleValue() : null)
                    .toArray(Double[]::new);
            return this.withValue(doubleValues);
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull Short[] value) {
            Long[] longValues = Arrays.stream(value)
                    .map(number -> number != null ? number.longValue() : null)
                    .toArray(Long[]::new);
            return this.withValue(longValues);
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull Byte[] value) {
            Long[] longValues = Arrays.stream(value)
                    .map(number -> number != null ? number.longValue() : null)
                    .toArray(Long[]::new);
            return this.withValue(longValues);
        }

        @Override
        public FinalizeStepImpl withValue(long value) {
            // Records Long.class, not Long.TYPE, unlike the base primitive overload.
            this.saveParameterValueDeclaration(Long.class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(int value) {
            // Boxes into a Long and goes through the Long overload. The short and byte versions
            // below do the same.
            return this.withValue(Long.valueOf(value));
        }

        @Override
        public FinalizeStepImpl withValue(double value) {
            this.saveParameterValueDeclaration(Double.class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(float value) {
            // Boxes into a Double and goes through the Double overload, so 2.5f is recorded as
            // Double 2.5.
            return this.withValue(Double.valueOf(value));
        }

        @Override
        public FinalizeStepImpl withValue(short value) {
            return this.withValue(Long.valueOf(value));
        }

        @Override
        public FinalizeStepImpl withValue(byte value) {
            return this.withValue(Long.valueOf(value));
        }

        @Override
        public FinalizeStepImpl withValue(boolean value) {
            // Records Boolean.class rather than Boolean.TYPE, so component booleans always use the
            // wrapper class.
            this.saveParameterValueDeclaration(Boolean.class, value);
            return finalizeStep;
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull long[] value) {
            // boxed() turns the long stream into Long objects, which are then recorded through the
            // Long[] overload.
            Long[] longValues = Arrays.stream(value)
                    .boxed()
                    .toArray(Long[]::new);
            return this.withValue(longValues);
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull int[] value) {
            Long[] longValues = Arrays.stream(value)
                    .mapToObj(number -> (long) number)
                    .toArray(Long[]::new);
            return this.withValue(longValues);
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull double[] value) {
            Double[] doubleValues = Arrays.stream(value)
                    .boxed()
                    .toArray(Double[]::new);
            return this.withValue(doubleValues);
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull float[] value) {
            // Arrays.stream has no float, short, byte or boolean variant, so these overloads walk
            // the indexes with IntStream and cast each element.
            Double[] doubleValues = IntStream.range(0, value.length)
                    .mapToObj(i -> (double) value[i])
                    .toArray(Double[]::new);
            return this.withValue(doubleValues);
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull short[] value) {
            Long[] longValues = IntStream.range(0, value.length)
                    .mapToObj(i -> (long) value[i])
                    .toArray(Long[]::new);
            return this.withValue(longValues);
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull byte[] value) {
            Long[] longValues = IntStream.range(0, value.length)
                    .mapToObj(i -> (long) value[i])
                    .toArray(Long[]::new);
            return this.withValue(longValues);
        }

        @Override
        public FinalizeStepImpl withValue(@NonNull boolean[] value) {
            Boolean[] booleanValues = IntStream.range(0, value.length)
                    .mapToObj(i -> value[i])
                    .toArray(Boolean[]::new);
            return this.withValue(booleanValues);
        }
    }

    /**
     * Middle step that sets the first run time. Each overload rejects a time earlier than when
     * this step object was created, then returns the period step that shares the same entity and
     * method description.
     */
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public class FirstRunStepImpl implements FirstRunStep {
        private final ScheduledTasksTable newEntity;
        private final ScheduledTaskMethodDto methodDto;
        /**
         * Captured once, when this step is constructed. A step created at 10:00 rejects 09:59 but
         * accepts exactly 10:00, since isBefore is false for equal times.
         */
        private final ZonedDateTime constructionZonedDate = LocalDateTime.now().atZone(ZoneId.systemDefault());

        @Override
        public PeriodStepImpl withFirstRun(@NonNull Date date) {
            // The Date is taken as an instant, and the entity stores it unchanged.
            ZonedDateTime zonedDateTime = date.toInstant().atZone(ZoneId.systemDefault());
            if (zonedDateTime.isBefore(constructionZonedDate)) {
                throw new IllegalArgumentException("First run date cannot target past date");
            }

            newEntity.setFirst_run(date);
            return new PeriodStepImpl(newEntity, methodDto);
        }

        @Override
        public PeriodStepImpl withFirstRun(@NonNull LocalDateTime localDateTime) {
            // The LocalDateTime is read in the system zone, and that instant is what gets compared
            // and stored.
            ZonedDateTime zonedDateTime = localDateTime.atZone(ZoneId.systemDefault());
            if (zonedDateTime.isBefore(constructionZonedDate)) {
                throw new IllegalArgumentException("First run date cannot target past date");
            }

            Date date = Date.from(zonedDateTime.toInstant());
            newEntity.setFirst_run(date);
            return new PeriodStepImpl(newEntity, methodDto);
        }

        @Override
        public PeriodStepImpl withFirstRun(@NonNull org.joda.time.LocalDateTime jodaLocalDateTime) {
            // Joda's toDate reads the local fields in the default zone, and the result is then
            // compared and stored like the Date overload.
            ZonedDateTime zonedDateTime = jodaLocalDateTime.toDate()
                    .toInstant()
                    .atZone(ZoneId.systemDefault());
            if (zonedDateTime.isBefore(constructionZonedDate)) {
                throw new IllegalArgumentException("First run date cannot target past date");
            }

            Date date = Date.from(zonedDateTime.toInstant());
            newEntity.setFirst_run(date);
            return new PeriodStepImpl(newEntity, methodDto);
        }
    }

    /**
     * Sets the repeat interval with one of the four units and moves to the finalize step. The
     * value is stored as given, with no range check here.
     */
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public class PeriodStepImpl implements PeriodStep {
        private final ScheduledTasksTable newEntity;
        private final ScheduledTaskMethodDto methodDto;

        @Override
        public FinalizeStepImpl withPeriodMonths(long months) {
            return withPeriod(months, PeriodUnit.MONTHS);
        }

        @Override
        public FinalizeStepImpl withPeriodDays(long days) {
            return withPeriod(days, PeriodUnit.DAYS);
        }

        @Override
        public FinalizeStepImpl withPeriodHours(long hours) {
            return withPeriod(hours, PeriodUnit.HOURS);
        }

        @Override
        public FinalizeStepImpl withPeriodMinutes(long minutes) {
            return withPeriod(minutes, PeriodUnit.MINUTES);
        }

        private FinalizeStepImpl withPeriod(long periodValue, PeriodUnit periodUnit) {
            newEntity.setPeriodValue(periodValue);
            newEntity.setPeriodUnit(periodUnit);
            // Creates the finalize step with an empty declaration list and no category, sharing
            // the same entity.
            return new FinalizeStepImpl(newEntity, methodDto);
        }
    }

    /**
     * First step: picks the method the task will call and builds the entity's defaults and
     * parameter rows. Each of its methods returns the first-run step.
     */
    public class TargetStepImpl implements TargetStep {
        private final ScheduledTasksTable newEntity = new ScheduledTasksTable();
        private ScheduledTaskMethodDto methodDto;

        private TargetStepImpl() {
            // New tasks start inactive, not processing, without history and periodic, until the
            // finalize step changes these flags.
            newEntity.setIs_active(false);
            newEntity.setIs_processing(false);
            newEntity.setSaveHistory(false);
            newEntity.setPlanMode(PlanMode.PERIODIC);
            // Gives every new task a fresh random identifier, set before any method is chosen.
            newEntity.setStaticId(UUID.randomUUID().toString());
        }

        @Override
        public FirstRunStepImpl fromComponentWithId(@NonNull String componentId) {
            // Looks up a registered component by id. An empty result becomes
            // ScheduledTaskNotFoundException, and the component's info() supplies the method
            // description.
            ScheduledTask task = scheduledTaskHelper.getComponentById(componentId)
                    .orElseThrow(() -> new ScheduledTaskNotFoundException(String.format("Scheduled task component with id %s not found", componentId)));

            ScheduledTaskMethodDto methodDto = task.info();
            applyMethodDto(methodDto);

            return new FirstRunStepImpl(newEntity, methodDto);
        }

        @Override
        public FirstRunStepImpl fromComponentWithClassName(@NonNull String className) {
            // getComponent returns a nullable value, and a null result is reported as not found.
            ScheduledTask task = Optional.ofNullable(scheduledTaskHelper.getComponent(className))
                    .orElseThrow(() -> new ScheduledTaskNotFoundException(String.format("Scheduled task component at class %s not found", className)));

            ScheduledTaskMethodDto methodDto = task.info();
            applyMethodDto(methodDto);

            return new FirstRunStepImpl(newEntity, methodDto);
        }

        @Override
        public FirstRunStepImpl fromMethod(@NonNull Class<?> clazz, @NonNull String methodName, @NonNull Class<?>... parameterClasses) {
            try {
                // Resolves only public methods, inherited ones included, that match the exact
                // parameter classes. A missing method becomes ScheduledTaskNotFoundException.
                Method method = clazz.getMethod(methodName, parameterClasses);
                // The step returned here is discarded. The step below works only because
                // applyMethodDto already stored the method description in this object's methodDto
                // field.
                fromMethod(method);
            } catch (NoSuchMethodException e) {
                throw new ScheduledTaskNotFoundException(String.format("Method %s could not be found", ScheduledTaskHelper.prettyMethod(clazz, methodName, parameterClasses)));
            }

            return new FirstRunStepImpl(newEntity, methodDto);
        }

        @Override
        public FirstRunStepImpl fromMethod(@NonNull Method method) {
            // The helper builds the method description from the reflected method, and that
            // description then fills the entity the same way as for components.
            ScheduledTaskMethodDto methodDto = scheduledTaskMethodHelper.getMethodInfo(method);
            applyMethodDto(methodDto);

            return new FirstRunStepImpl(newEntity, methodDto);
        }

        /**
         * Stores the description for validation at createTask and copies the annotation name and
         * description as defaults. It also replaces any earlier parameter list with one new row
         * per described parameter, each linked back to the entity and carrying its type and
         * position.
         */
        private void applyMethodDto(ScheduledTaskMethodDto methodDto) {
            this.methodDto = methodDto;

            newEntity.setName(methodDto.getAnnotationName());
            newEntity.setDescription(methodDto.getAnnotationDesc());
            newEntity.setClass_name(methodDto.getClassName());
            newEntity.setMethod_name(methodDto.getName());

            ArrayList<ScheduledTasksParametersTable> newEntityParameters = methodDto.getParameters()
                    .stream()
                    .map(parameterDto -> {
                        ScheduledTasksParametersTable newEntityParameter = new ScheduledTasksParametersTable();
                        newEntityParameter.setScheduled_task(newEntity);
                        newEntityParameter.setParameter_type(parameterDto.getType());
                        newEntityParameter.setParameter_position(parameterDto.getPosition());

                        String componentParameterId = parameterDto.getComponentParameterId();
                        // Rows for component parameters get a JSON value holding their id, and
                        // plain parameters start with a null value until a declaration is
                        // serialized into them.
                        newEntityParameter.setParameter_value(createNewValue(componentParameterId));
                        return newEntityParameter;
                    })
                    .collect(Collectors.toCollection(ArrayList::new));
            newEntity.setScheduled_tasks_parameters(newEntityParameters);
        }

        /**
         * For example, id "limit" produces {"id":"limit"}. A null id returns null, not an empty
         * object.
         */
        private String createNewValue(String nullableComponentParameterId) {
            if (nullableComponentParameterId != null) {
                ObjectMapper mapper = new ObjectMapper();
                ObjectNode objectNode = mapper.createObjectNode();
                objectNode.put("id", nullableComponentParameterId);
                return objectNode.toString();
            } else {
                return null;
            }
        }
    }
}
