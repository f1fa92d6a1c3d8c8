/*
 * Starts an annotation context with the function registry, its factory, a translator registry with
 * no translator and a no-op listener, then registers the ActivityInfoFunctions class. Each
 * function name is wrapped in an EvaluableFunction with no arguments and the STRING type, and then
 * called. Inside an activated FunctionContext the call answers the activated values; after
 * deactivate it throws FunctionCallException, whose root cause is ContextNotActiveException.
 */
package com.valdador.pwfl.core.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.component.EvaluableFunction;
import com.valdador.pwfl.core.context.ContextNotActiveException;
import com.valdador.pwfl.core.function.impl.ActivityInfoFunctions;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.translation.TranslatorRegistryImpl;
import com.valdador.pwfl.workflow.component.declaration.FunctionDeclaration;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The activity functions (currentProcessId, ...) evaluated as a component's condition or parameter
 * evaluates them: they answer the activity of the open FunctionContext (as the acceptance and the
 * application tool agent open it) and fail outside one.
 */
class ActivityInfoFunctionsTest {

    private AnnotationConfigApplicationContext context;
    private FunctionRegistry registry;

    @BeforeEach
    void setUp() {
        context = new AnnotationConfigApplicationContext();
        context.registerBean(TranslatorRegistry.class, () -> new TranslatorRegistryImpl(null));
        context.registerBean(FunctionListener.class, () -> FunctionListener.NO_OP);
        // refresh creates these classes and wires them with the translator and listener beans
        // registered above.
        context.register(FunctionRegistryImpl.class, FunctionFactory.class);
        context.refresh();
        registry = context.getBean(FunctionRegistry.class);
        // The supplier names the classes to scan, and BeanUtils::instantiateClass creates their
        // instances through the no-argument constructor.
        registry.registerFunctions(() -> Set.of(ActivityInfoFunctions.class), BeanUtils::instantiateClass);
    }

    @AfterEach
    void tearDown() {
        // activate and deactivate are static calls, so the context outlives the test instance and
        // is closed here even when an assertion failed.
        FunctionContext.deactivate();
        context.close();
    }

    @Test
    void answerTheActivityOfTheOpenContextAndFailOutsideOne() {
        // The first argument is answered as the package id, the third as the process id and the
        // fourth as the activity definition id.
        FunctionContext.activate("shop", "order", "11_shop_order", "approve", "12_11_shop_order_approve");
        assertEquals("11_shop_order", evaluate("currentProcessId"));
        assertEquals("approve", evaluate("currentActivityDefId"));
        assertEquals("shop", evaluate("currentPackageId"));

        FunctionContext.deactivate();
        FunctionCallException error = assertThrows(FunctionCallException.class, () -> evaluate("currentProcessId"));
        // getRootCause walks to the innermost cause, because the context error reaches the caller
        // wrapped in FunctionCallException.
        assertInstanceOf(ContextNotActiveException.class, ExceptionUtils.getRootCause(error));
    }

    private Object evaluate(String function) {
        // Called with an empty argument map and STRING as the expected type; getEvaluated().call()
        // runs the function against the current FunctionContext.
        return new EvaluableFunction(new FunctionDeclaration(function), Map.of(), null, Types.STRING, registry).getEvaluated().call();
    }
}
