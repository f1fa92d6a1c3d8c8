/*
 * Wraps a session factory in a JDK proxy exposing SessionFactoryImplementor, so getCurrentSession
 * is served by Spring's session context instead of the wrapped factory.
 */
package com.valdador.pwfl.persistence.support.hibernate;

import java.lang.reflect.Proxy;

import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;

public class SpringSessionFactory {

    public static SessionFactory proxy(SessionFactory sessionFactory) {
        @SuppressWarnings("all")
        Class<?>[] interfaces = { SessionFactoryImplementor.class };

        SpringSessionFactoryProxy proxy = new SpringSessionFactoryProxy(sessionFactory);
        SessionFactoryImplementor sessionFactoryProxy = (SessionFactoryImplementor) Proxy.newProxyInstance(SpringSessionFactory.class.getClassLoader(), interfaces, proxy);
        // Runs after the proxy exists, because the session context is built around the proxy
        // itself.
        proxy.init(sessionFactoryProxy);

        return sessionFactoryProxy;
    }

}
