package com.valdador.pwfl.component.support;

import org.springframework.context.ApplicationContext;

/**
 * Creates instances as beans of the application context: a bean of the class when the context
 * holds one, else a new autowired instance.
 */
public class BeanInstanceFactory implements InstanceFactory {

    private final ApplicationContext applicationContext;

    public BeanInstanceFactory(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public <T> T createInstance(Class<T> clazz) {
        if (applicationContext.getBeanNamesForType(clazz).length > 0) {
            return applicationContext.getBean(clazz);
        }
        return applicationContext.getAutowireCapableBeanFactory().createBean(clazz);
    }

}
