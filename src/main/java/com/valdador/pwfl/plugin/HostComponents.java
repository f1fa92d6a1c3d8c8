/*
 * Extends the default host component provider so plugins also get beans of two optional API types,
 * but only if those classes can be loaded. provide first runs the default registration. For each
 * listed class name, it loads the class through the Spring context's class loader, skips the name
 * if the class is absent, and registers every bean of that type as a singleton exposed only under
 * that type.
 */
package com.valdador.pwfl.plugin;

import com.valdador.plugin.framework.service.ProvidedComponentRegistrar;
import com.valdador.plugin.framework.service.support.DefaultHostComponentProvider;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class HostComponents extends DefaultHostComponentProvider {

    private final String[] PLUS_PROJECT_IMPORTS = {
            "com.valdador.pwfl.plugin.plusproject.api.DataProviderService",
            "com.valdador.pwfl.plugin.plusproject.api.IdGeneratorService"
    };

    private final ApplicationContext context;

    @Autowired
    public HostComponents(ApplicationContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public void provide(ProvidedComponentRegistrar registrar) {
        super.provide(registrar);

        for (String className : PLUS_PROJECT_IMPORTS) {
            // An absent class is skipped instead of failing provision, so the host works with or
            // without those APIs present.
            Class<?> clazz = loadOptionalClass(className);
            if (clazz != null) {
                registerBeans(clazz, registrar);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void registerBeans(Class<T> type, ProvidedComponentRegistrar registrar) {
        // A type with no beans gives an empty map, and nothing is registered for it.
        Map<String, T> beans = context.getBeansOfType(type);
        for (T bean : beans.values()) {
            registrar.registerSingleton(bean, null, new Class[]{type});
        }
    }

    private Class<?> loadOptionalClass(String className) {
        try {
            return context.getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

}
