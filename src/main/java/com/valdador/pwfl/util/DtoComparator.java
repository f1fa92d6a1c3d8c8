package com.valdador.pwfl.util;

import com.valdador.pwfl.search.SortDirection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.Optional;

/**
 * Dedicated {@link Comparator} implementation for DTO objects. To create comparator instance use {@link DtoComparator#of(Class, String, SortDirection)}
 * method. It will create {@link DtoComparator} instance based on passed dto and dto element name, extracting the value of the chosen element.
 * When using the comparator, fields of type {@link String} are compared case-sensitively by default. It can be changed using {@link #withIgnoreCase(boolean)}.
 * <p>
 * By default, null values are compared in the end of sorted collection. It can be changed using {@link #withNullsFirst(boolean)}
 *
 * @param <T> dto type
 *
 * @see ValueExtractor
 */
@SuppressWarnings("unchecked")
public class DtoComparator<T> implements Comparator<T> {

    private final Class<T> dtoClass;

    private final String elementName;

    private final Class<?> elementType;

    private ValueExtractor<? super T, ?> elementValueExtractor;

    private Comparator<? super T> directionAwareComparator;

    private Comparator<? super T> nullAwareComparator;

    private Comparator<? super T> nullAwareComparatorDelegate;

    private Comparator<? super T> dtoComparator;

    private Comparator<Comparable<Object>> nullValueAwareComparator;

    private Comparator<String> nullValueAndCaseAwareComparator;

    private Comparator<String> nullValueAndCaseAwareComparatorDelegate;

    private Comparator<String> caseAwareComparator;

    // delegates read the current comparators on every call, so they can be replaced later
    {
        // Runs the null-aware comparator, which may be reversed after construction; the lambda
        // reads the field on each call, so a later withNullsFirst call still takes effect.
        directionAwareComparator = (dto1, dto2) -> nullAwareComparator.compare(dto1, dto2);
        // Reads dtoComparator lazily because it is assigned only after withNullsFirst has built
        // the comparators that wrap this delegate.
        nullAwareComparatorDelegate = (dto1, dto2) -> dtoComparator.compare(dto1, dto2);
        // Reads caseAwareComparator on each call, so withIgnoreCase works after construction
        // without rebuilding the null-aware wrappers.
        nullValueAndCaseAwareComparatorDelegate = (s1, s2) -> caseAwareComparator.compare(s1, s2);
    }

    private DtoComparator(Class<T> dtoClass, String elementName, boolean ascending, Class<?> elementType,
                          ValueExtractor<? super T, ?> elementValueExtractor) {
        this.dtoClass = dtoClass;
        this.elementName = elementName;
        this.elementType = elementType;
        this.elementValueExtractor = elementValueExtractor;

        // Both setters must run before createDtoComparator so every comparator field is set before
        // the first compare call.
        this.withIgnoreCase(false);
        // default behaviour is nulls last
        this.withNullsFirst(false);

        // due to initialization order
        this.dtoComparator = createDtoComparator();

        // Reversal wraps the whole chain, so for descending order nullsLast puts nulls first in
        // the result.
        if (!ascending) {
            // Reversing the delegate rather than the current comparator keeps later withNullsFirst
            // and withIgnoreCase calls visible after reversal.
            directionAwareComparator = directionAwareComparator.reversed();
        }
    }


    /**
     * Creates {@link Comparator} instance for select collection of passed dto class and element. Direction is specified as {@link SortDirection}.
     *
     * @param dtoClass      class of dto being compared
     * @param elementName   name of the dto field
     * @param sortDirection {@link SortDirection} instance
     * @param <T>           generic type of dto
     *
     * @return {@link DtoComparator} instance for select collection of passed dto class and element name
     *
     * @see #of(Class, String, boolean)
     */
    public static <T> DtoComparator<T> of(Class<T> dtoClass, String elementName, SortDirection sortDirection) {
        return of(dtoClass, elementName, sortDirection == SortDirection.ASC);
    }

    /**
     * Creates {@link Comparator} instance for select collection of passed dto class and element. Direction is specified as boolean value.
     * If value is {@code true} direction is ascending, if is {@code false} direction is descending.
     * <p>
     * The value of the element is found by the following criteria: 1) public 'is' getter, 2) public 'get' getter, 3) first field in hierarchy
     * with name {@code elementName}, which is made accessible.
     * <p>
     * Getter can not be static and its return type must be primitive or implement {@link Comparable}.
     * Field can not be static nor synthetic and has to be primitive or of type {@link Comparable}.
     * <p>
     * If no getter nor field is found, value extraction throws {@link UnsupportedOperationException} - a specific value extractor can be
     * defined using {@link #withSupport(String, ValueExtractor)}.
     *
     * @param dtoClass    class of dto being compared
     * @param elementName name of the dto field
     * @param ascending   {@code true} for ascending direction, {@code false} for descending
     * @param <T>         generic type of dto
     *
     * @return {@link DtoComparator} instance for select collection of passed dto class and element name
     */
    public static <T> DtoComparator<T> of(Class<T> dtoClass, String elementName, boolean ascending) {
        // An "is" getter is tried first for every element, not only boolean ones; a matching
        // comparable is-method wins over a get-method.
        String booleanGetterName = toGetterName(elementName, true);
        Optional<Method> foundBooleanGetter = findMethod(dtoClass, booleanGetterName);

        if (foundBooleanGetter.isPresent()) {
            Method booleanGetter = foundBooleanGetter.get();
            return new DtoComparator<>(dtoClass, elementName, ascending, booleanGetter.getReturnType(),
                    (ValueExtractor<T, Object>) booleanGetter::invoke);
        }

        String getterName = toGetterName(elementName, false);
        Optional<Method> foundGetter = findMethod(dtoClass, getterName);

        if (foundGetter.isPresent()) {
            Method getter = foundGetter.get();
            return new DtoComparator<>(dtoClass, elementName, ascending, getter.getReturnType(),
                    (ValueExtractor<T, Object>) getter::invoke);
        }

        // find first field in hierarchy with the element name
        Optional<Field> foundField = findFirstFieldInHierarchy(dtoClass, elementName);

        if (foundField.isPresent()) {
            Field field = foundField.get();
            return new DtoComparator<>(dtoClass, elementName, ascending, field.getType(),
                    field::get);
        }

        // If no getter or field matches, the comparator is still built and fails only when compare
        // is called, unless withSupport replaces the extractor first.
        return new DtoComparator<>(dtoClass, elementName, ascending, Comparable.class,
                object -> {
                    throw new UnsupportedOperationException(
                            String.format("No support comparator specified for element \"%s\"", elementName));
                });
    }

    private static String toGetterName(String fieldName, boolean isBooleanPrimitive) {
        if (isBooleanPrimitive) {

            // A name already starting with "is" is used as the method name unchanged, so
            // "isActive" looks up isActive() rather than isIsActive().
            if (fieldName.startsWith("is")) {
                return fieldName;
            }

            // Example: "active" becomes "isActive". An empty name throws
            // StringIndexOutOfBoundsException from charAt.
            return "is" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        }

        return "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    }

    private static Optional<Method> findMethod(Class<?> dtoClass, String methodName) {
        try {
            // getMethod finds only public methods with no parameters, including inherited ones.
            Method method = dtoClass.getMethod(methodName);
            Class<?> returnType = method.getReturnType();
            boolean isComparable = Comparable.class.isAssignableFrom(returnType) || returnType.isPrimitive();

            // A static or non-comparable getter counts as absent, so lookup falls through to the
            // next strategy instead of failing.
            if (Modifier.isStatic(method.getModifiers()) || !isComparable) {
                return Optional.empty();
            }

            return Optional.of(method);
        } catch (NoSuchMethodException e) {
            return Optional.empty();
        }
    }

    private static Optional<Field> findFirstFieldInHierarchy(Class<?> dtoClass, String fieldName) {
        Field foundField = null;
        Class<?> currentClass = dtoClass;

        // Walks up to Object and takes the nearest declaration; a shadowed field in a superclass
        // is never reached.
        while (currentClass != null) {
            try {
                foundField = currentClass.getDeclaredField(fieldName);
                break;
            } catch (NoSuchFieldException e) {
                currentClass = currentClass.getSuperclass();
            }
        }

        if (foundField == null) {
            return Optional.empty();
        }

        Class<?> fieldType = foundField.getType();
        boolean isComparable = Comparable.class.isAssignableFrom(fieldType) || fieldType.isPrimitive();

        // The field is checked only after it is found, so a rejected subclass field does not let
        // the search continue to the superclasses.
        if (foundField.isSynthetic() || Modifier.isStatic(foundField.getModifiers()) || !isComparable) {
            return Optional.empty();
        }

        // Needed so field::get can read private fields; this changes the shared Field instance.
        foundField.setAccessible(true);
        return Optional.of(foundField);
    }

    @Override
    public int compare(T dto1, T dto2) {
        return directionAwareComparator.compare(dto1, dto2);
    }

    /**
     * Changes the default behaviour of comparator and makes null values first.
     *
     * @param nullsFirst {@code true} for first nulls, {@code false} for last nulls
     *
     * @return this {@link DtoComparator} instance
     */
    public DtoComparator<T> withNullsFirst(boolean nullsFirst) {
        if (nullsFirst) {
            nullAwareComparator = Comparator.nullsFirst(nullAwareComparatorDelegate);
            nullValueAwareComparator = Comparator.nullsFirst(Comparable::compareTo);
            nullValueAndCaseAwareComparator = Comparator.nullsFirst(nullValueAndCaseAwareComparatorDelegate);
        } else {
            nullAwareComparator = Comparator.nullsLast(nullAwareComparatorDelegate);
            nullValueAwareComparator = Comparator.nullsLast(Comparable::compareTo);
            nullValueAndCaseAwareComparator = Comparator.nullsLast(nullValueAndCaseAwareComparatorDelegate);
        }

        return this;
    }

    private Comparator<T> createDtoComparator() {
        // Only String-typed elements use the case-aware comparator; other types, including
        // primitives boxed by reflection, use natural ordering.
        if (String.class.isAssignableFrom(elementType)) {
            return (dto1, dto2) -> {
                String fieldValue1 = extractElementValue(dto1);
                String fieldValue2 = extractElementValue(dto2);
                //noinspection ConstantConditions
                return nullValueAndCaseAwareComparator.compare(fieldValue1, fieldValue2);
            };
        }

        return (dto1, dto2) -> {
            Comparable<Object> fieldValue1 = extractElementValue(dto1);
            Comparable<Object> fieldValue2 = extractElementValue(dto2);
            // Values of different runtime types throw ClassCastException from compareTo.
            return nullValueAwareComparator.compare(fieldValue1, fieldValue2);
        };
    }

    /**
     * Changes the default case-sensitive comparison of {@link String} values.
     *
     * @param ignoreCase {@code true} for ignoring case, {@code false} for not ignoring
     *
     * @return this {@link DtoComparator} instance
     */
    public DtoComparator<T> withIgnoreCase(boolean ignoreCase) {
        // The new mode is picked up through the delegate, so it may be called at any time.
        caseAwareComparator = ignoreCase ? String::compareToIgnoreCase : String::compareTo;
        return this;
    }

    /**
     * Sets a custom value extractor for the element of this comparator. If {@code elementName} is not the element of this
     * comparator, nothing is changed.
     *
     * @param elementName    name of the dto field being compared
     * @param valueExtractor function that extracts selected element
     * @param <R>            Generic {@link Comparable} type of dto field
     *
     * @return this {@link DtoComparator} instance
     */
    public <R extends Comparable<? super R>> DtoComparator<T> withSupport(String elementName, ValueExtractor<? super T, R> valueExtractor) {
        // Matching is by exact, case-sensitive element name; a mismatch is ignored silently.
        if (!this.elementName.equals(elementName)) {
            return this;
        }

        // The element type is not updated, so a String element keeps using string comparison
        // whatever the new extractor returns.
        elementValueExtractor = valueExtractor;
        return this;
    }

    private <F extends Comparable<? super F>> F extractElementValue(T dto) {
        try {
            return (F) elementValueExtractor.extract(dto);
        } catch (Throwable throwable) {
            throw new UnsupportedOperationException(
                    String.format("Could not extract value from element \"%s#%s\" of object of type \"%s\"",
                            dtoClass.getSimpleName(), elementName, dto.getClass().getSimpleName()),
                    throwable);
        }
    }

    /**
     * Functional interface extracting one field of the object. Anything thrown by the implementation is wrapped
     * into {@link UnsupportedOperationException}.
     *
     * @param <T> type of dto being compared
     * @param <R> return type of extracted field
     */
    @FunctionalInterface
    public interface ValueExtractor<T, R> {
        R extract(T dto) throws Throwable;
    }
}
