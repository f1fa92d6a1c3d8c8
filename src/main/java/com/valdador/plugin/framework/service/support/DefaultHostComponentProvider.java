package com.valdador.plugin.framework.service.support;

import com.valdador.plugin.framework.service.ProvidedComponentRegistrar;
import com.valdador.plugin.framework.service.Provides;

import java.util.Map;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Offers plugins every host bean annotated with {@link Provides}, under the interfaces it names.
 */
public class DefaultHostComponentProvider {

    private final ApplicationContext applicationContext;

    public DefaultHostComponentProvider(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void provide(ProvidedComponentRegistrar registrar) {
        Map<String, Object> beans = applicationContext.getBeansWithAnnotation(Provides.class);
        for (Map.Entry<String, Object> entry : beans.entrySet()) {
            Object bean = entry.getValue();
            Provides provides = AnnotationUtils.findAnnotation(AopUtils.getTargetClass(bean), Provides.class);
            if (provides != null) {
                registrar.registerSingleton(bean, entry.getKey(), provides.value());
            }
        }
    }

}
