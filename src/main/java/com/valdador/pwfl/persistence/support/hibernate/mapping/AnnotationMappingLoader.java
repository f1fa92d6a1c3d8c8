/*
 * Adapts one annotated entity class to the MappingLoader contract, so it is registered with a
 * Hibernate Configuration the same way as XML mappings; null is rejected when the loader is built.
 */
package com.valdador.pwfl.persistence.support.hibernate.mapping;

import java.io.IOException;

import org.hibernate.MappingException;
import org.hibernate.cfg.Configuration;
import org.springframework.util.Assert;

public class AnnotationMappingLoader implements MappingLoader{

    private Class<?> annotatedClass;

    public AnnotationMappingLoader(Class<?> annotatedClass) {
        Assert.notNull(annotatedClass, "Annotated mapping class must not be null");
        this.annotatedClass = annotatedClass;
    }

    @Override
    public void addMapping(Configuration configuration) throws MappingException, IOException {
        configuration.addAnnotatedClass(annotatedClass);
    }
}
