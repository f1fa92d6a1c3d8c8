/*
 * Extends the commons-configuration default conversion so that a String value can become any type
 * with a public method marked @ConfigObjectCreator. Each conversion searches the target type's
 * public methods for that annotation. If one is found and the source is a String, it is called
 * statically with the string; otherwise the default conversion runs.
 */
package com.valdador.pwfl.config.support;

import com.google.common.base.Preconditions;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.apache.commons.configuration2.convert.DefaultConversionHandler;
import org.apache.commons.configuration2.interpol.ConfigurationInterpolator;

public class ConversionHandler extends DefaultConversionHandler {

    @Override
    protected <T> T convertValue(Object src, Class<T> targetCls, ConfigurationInterpolator ci) {
        Optional<Method> creator = findCreator(targetCls);
        // Sources that are not Strings go to the default handler even when the target type has a
        // creator.
        if (creator.isPresent() && src.getClass().equals(String.class)) {
            return create((String) src, creator.get());
        } else {
            return super.convertValue(src, targetCls, ci);
        }
    }

    @SneakyThrows
    private <T> T create(String src, Method creator) {
        // A null receiver is allowed only because findCreator requires the method to be static;
        // exceptions thrown by the creator arrive wrapped in InvocationTargetException and are
        // rethrown unchecked.
        return (T) creator.invoke(null, src);
    }

    private <T> Optional<Method> findCreator(Class<T> targetCls) {
        // getMethods includes inherited public methods in no fixed order, so only the first
        // annotated one is used; the checks throw IllegalStateException unless it takes exactly
        // one String and is static.
        return Stream.of(targetCls.getMethods())
            .filter(method -> method.isAnnotationPresent(ConfigObjectCreator.class))
            .findFirst()
            .map(creator -> {
                Preconditions.checkState(creator.getParameterCount() == 1 && creator.getParameterTypes()[0] == String.class,
                    "Single String.class parameter is required on @" + ConfigObjectCreator.class.getSimpleName() + " annotated method: " + creator);
                Preconditions.checkState(Modifier.isStatic(creator.getModifiers()),
                    "@" + ConfigObjectCreator.class.getSimpleName() + " annotated method must be static: " + creator);
                return creator;
            });
    }

}
