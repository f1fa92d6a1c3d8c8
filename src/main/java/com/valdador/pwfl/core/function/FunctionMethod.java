/*
 * Wraps a reflected method and maps its return class and parameter classes to engine Type values
 * once, at construction. It rejects methods whose return type maps to FUNCTION or FUNCTION_ARRAY.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.component.support.InvocableMethod;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

import java.lang.reflect.Method;

public class FunctionMethod extends InvocableMethod {

    private final Type<?>[] parameterTypes;
    private final Type<?> returnType;

    public FunctionMethod(final Method method) {
        super(method);

        this.returnType = Types.typeOf(method.getReturnType());
        // The return type is checked before any parameter type is mapped, so a bad return type
        // stops construction at once.
        this.assertNotFunctionType(this.returnType);

        this.parameterTypes = new Type[this.getParameterCount()];
        for (int i = 0; i < this.getParameterCount(); i++) {
            this.parameterTypes[i] = Types.typeOf(this.getParameterClass(i));
        }

    }

    private void assertNotFunctionType(final Type<?> type) {
        if (type == Types.FUNCTION || type == Types.FUNCTION_ARRAY) {
            throw new IllegalArgumentException("Function cannot return a FUNCTION type.");
        }
    }


    public Type<?> getParameterType(final int index) {
        return this.parameterTypes[index];
    }

    public Type<?>[] getParameterTypes() {
        // Returns a clone so callers cannot alter the cached array. getParameterType reads the
        // array directly by index.
        return this.parameterTypes.clone();
    }

    public Type<?> getReturnType() {
        return this.returnType;
    }

}
