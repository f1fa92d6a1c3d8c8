/*
 * Invocation handler behind the proxy made by SpringSessionFactory. It answers getCurrentSession
 * from a SpringSessionContext and forwards each other call by reflection to the wrapped factory.
 */
package com.valdador.pwfl.persistence.support.hibernate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.context.spi.CurrentSessionContext;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.orm.hibernate5.SpringSessionContext;

public class SpringSessionFactoryProxy implements InvocationHandler {

    /**
     * SessionFactory's getCurrentSession, looked up once and compared with each intercepted
     * method.
     */
    private Method proxyMethod;
    private SessionFactory sessionFactory;
    private CurrentSessionContext currentSessionContext;

    public SpringSessionFactoryProxy(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
        try {
            this.proxyMethod = SessionFactory.class.getMethod("getCurrentSession");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stays unset until SpringSessionFactory calls this with the proxy; before that,
     * getCurrentSession throws HibernateException.
     */
    void init(SessionFactoryImplementor sessionFactoryProxy) {
        this.currentSessionContext = new SpringSessionContext(sessionFactoryProxy);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        if (method.equals(proxyMethod)) {
            return getCurrentSession();
        }

        // Exceptions thrown by the target arrive wrapped in InvocationTargetException and are
        // unwrapped here.
        try {
            return method.invoke(sessionFactory, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    private Session getCurrentSession() {
        if (currentSessionContext == null) {
            throw new HibernateException("No CurrentSessionContext configured!");
        }
        // Spring's session context returns the session bound to the current Spring-managed
        // transaction.
        return currentSessionContext.currentSession();
    }
}
