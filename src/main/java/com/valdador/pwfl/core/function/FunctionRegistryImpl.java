/*
 * Keeps the name-to-function map used for lookups, filled from the classes a discovery strategy
 * reports. registerFunctions first creates all functions through FunctionFactory, then registers
 * them one by one. A name that is already taken is merged: the new overrides are added to the
 * stored function, provided none of their parameter-type signatures is already present. If any
 * registration fails, the functions already registered in the same batch are unregistered and a
 * FunctionsException is thrown. registerFunction is synchronized, while reads use the concurrent
 * map directly.
 */
package com.valdador.pwfl.core.function;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.valdador.pwfl.component.ComponentDiscovery;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.core.type.Type;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class FunctionRegistryImpl implements FunctionRegistry {

    /**
     * A name must start with a letter, followed by letters, digits, underscores or dots, in either
     * case. For example, "math.max_2" passes, while "2max" and "my-fn" fail.
     */
    private static final Pattern FUNCTION_NAME_PATTERN = Pattern.compile("^[a-z][a-z0-9_.]*$", Pattern.CASE_INSENSITIVE);


    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final FunctionFactory functionFactory;
    private ApplicationContext applicationContext;
    /**
     * Keyed by function name. Lookups are case-sensitive even though the name pattern ignores
     * case.
     */
    private ConcurrentMap<String, Function> functions = Maps.newConcurrentMap();

    @Autowired
    public FunctionRegistryImpl(final FunctionFactory functionFactory, final ApplicationContext applicationContext) {
        this.functionFactory = functionFactory;
        this.applicationContext = applicationContext;
    }

    @Override
    public Multimap<Class<?>, Function> registerFunctions(final ComponentDiscovery strategy, final InstanceFactory instanceFactory) {
        Assert.notNull(strategy, "Discovery strategy must not be null");

        final List<Function> registered = Lists.newArrayList();
        final Multimap<Class<?>, Function> discovered = this.discoverFunctions(strategy, instanceFactory);

        for (final Function function : discovered.values()) {
            try {
                this.registerFunction(function);
                registered.add(function);

            } catch (final Exception e) {
                // roll back functions registered so far
                for (final Function fn : registered) {
                    // A merged function takes its overrides back out of the stored one.
                    this.unregisterFunction(fn);
                }
                // The failing function is not in the rollback list. This holds because validation
                // and the merge conflict check both throw before the map or a stored function is
                // touched. The original failure is kept as the cause.
                throw new FunctionsException("Function registration failed for [" + function + "]", e);
            }
        }

        // The count is of created functions, including those merged into existing names, not of
        // map entries.
        this.logger.info("Registered {} functions discovered using [{}]", discovered.size(), strategy);
        return discovered;
    }

    private Multimap<Class<?>, Function> discoverFunctions(final ComponentDiscovery strategy, final InstanceFactory instanceFactory) {
        final Multimap<Class<?>, Function> discovered = ArrayListMultimap.create();
        final Set<Class<?>> classes = strategy.discoverComponentsClasses();
        for (final Class<?> clazz : classes) {
            this.logger.info("Creating functions defined in class [{}]", clazz.getName());
            try {
                // The instance comes from the factory, and any failure in creating it or reading
                // its functions is wrapped with the class name.
                discovered.putAll(clazz, this.functionFactory.createFunctions(clazz, instanceFactory.createInstance(clazz)));
            } catch (final Exception e) {
                throw new FunctionsException("Invalid functions definition in [" + clazz.getName() + "] class", e);
            }
        }
        return discovered;
    }

    /**
     * Validation runs first, so an invalid name or a function without overrides never reaches the
     * map.
     */
    public synchronized void registerFunction(final Function function) {
        Assert.notNull(function, "[Assertion failed] - this argument is required; it must not be null");

        this.validateFunction(function);

        final Function registeredFunction = this.functions.get(function.getName());
        if (registeredFunction != null) {
            // tryMergeOverrides can throw exception so there won't be anything to rollback
            this.tryMergeOverrides(function, registeredFunction);
            // The stored function goes back under its own name. The incoming function object
            // itself is never stored; only its overrides are.
            this.functions.put(registeredFunction.getName(), registeredFunction);
            this.logger.info("Function [" + function.getName() + "] has been merged and registered in registry");
        } else {
            this.functions.put(function.getName(), function);
            this.logger.info("Function [" + function.getName() + "] has been registered in registry");
        }
    }

    /**
     * Works in two passes, a check of every incoming override and then the adds, so a conflict
     * leaves the stored function unchanged. Return types play no part in the check. For example,
     * stored sum(INTEGER, INTEGER) and incoming sum(INTEGER, INTEGER) plus sum(STRING) throws, and
     * neither override is added.
     */
    private void tryMergeOverrides(final Function function, final Function registeredFunction) {
        // check merge overrides can be merged and then merge them
        final List<FunctionOverride> overridesToMerge = function.getOverrides();
        for (final FunctionOverride override : overridesToMerge) {
            final Type<?>[] parameterTypes = override.getParameterTypes();
            if (registeredFunction.getOverride(parameterTypes) != null) {
                throw new FunctionAlreadyRegisteredException(function);
            }
        }

        for (final FunctionOverride override : overridesToMerge) {
            registeredFunction.addOverride(override);
        }
    }

    private void validateFunction(final Function function) {
        if (!FUNCTION_NAME_PATTERN.matcher(function.getName()).matches()) {
            throw new InvalidFunctionException(function, "function name does not match pattern " + FUNCTION_NAME_PATTERN.pattern());
        }
        if (function.getOverrides().isEmpty()) {
            throw new InvalidFunctionException(function, "function does not have any overrides");
        }
    }

    /**
     * If the map holds this very function under its name, the entry is removed. Otherwise this
     * function's overrides are taken out of the stored one. An unknown name changes nothing.
     */
    @Override
    public void unregisterFunction(final Function function) {
        Assert.notNull(function, "[Assertion failed] - this argument is required; it must not be null");
        // Two-argument remove, so a different function registered under the same name stays;
        // only the overrides merged into it from this function are taken out of it.
        if (this.functions.remove(function.getName(), function)) {
            this.logger.info("Function [{}] has been removed from registry", function);
        } else {
            final Function registeredFunction = this.functions.get(function.getName());
            if (registeredFunction != null) {
                function.getOverrides().forEach(registeredFunction::removeOverride);
            }
        }
    }


    @Override
    public List<Function> getFunctions() {
        // Returns a snapshot copy, so later registrations do not appear in a list already
        // returned.
        return ImmutableList.copyOf(this.functions.values());
    }

    @Override
    public Function getFunction(final String name) throws FunctionNotFoundException {
        // Throws for unknown names instead of returning null. isRegistered offers a check without
        // an exception.
        final Function fn = this.functions.get(name);
        if (fn != null) {
            return fn;
        }
        throw new FunctionNotFoundException(name);
    }

    public boolean isRegistered(final String name) {
        return this.functions.containsKey(name);
    }

}
