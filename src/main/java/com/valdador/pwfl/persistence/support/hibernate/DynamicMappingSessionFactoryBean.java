/*
 * Builds a Hibernate session factory as a Spring factory bean. At build time it takes the data
 * source from DataSourceFactory and detects the dialect from the live database. It then adds XML
 * mappings found by a resource pattern, hands the built factory, dialect and builder to
 * HibernateUtil, and returns the factory wrapped by SpringSessionFactory. When its own application
 * context has refreshed, it registers each bean annotated with EntityEventListener as a Hibernate
 * event listener on that factory.
 */
package com.valdador.pwfl.persistence.support.hibernate;

import com.google.common.base.Preconditions;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.persistence.support.hibernate.mapping.DynamicXmlMappingLoader;

import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.hibernate.SessionFactory;
import org.hibernate.boot.model.naming.ImplicitNamingStrategyLegacyJpaImpl;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.dialect.internal.StandardDialectResolver;
import org.hibernate.engine.jdbc.dialect.spi.DatabaseMetaDataDialectResolutionInfoAdapter;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.util.StringUtils;

@Slf4j
public class DynamicMappingSessionFactoryBean extends LocalSessionFactoryBean implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {

    /**
     * Each resource matching this pattern is loaded as an XML mapping; null or blank skips the
     * step.
     */
    private String dynamicMappingResourcePattern;
    /**
     * Passed unchanged to each DynamicXmlMappingLoader created for the matched resources.
     */
    private String idColumnName;
    private ApplicationContext applicationContext;
    private PathMatchingResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();

    public void setDynamicMappingResourcePattern(String dynamicMappingResourcePattern) {
        this.dynamicMappingResourcePattern = dynamicMappingResourcePattern;
    }

    public void setIdColumnName(String idColumnName) {
        this.idColumnName = idColumnName;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    protected SessionFactory buildSessionFactory(LocalSessionFactoryBuilder sf) {
        DataSource dataSource = DataSourceFactory.getDataSource();
        Properties properties = sf.getProperties();
        properties.put(AvailableSettings.DATASOURCE, dataSource);
        // A dialect set in the properties is rejected with IllegalStateException, because the
        // dialect is always derived from the database below.
        Preconditions.checkState(!properties.containsKey(AvailableSettings.DIALECT), "Using explicit dialect is not supported");
        Dialect dialect = resolveDialect(dataSource);
        properties.put(AvailableSettings.DIALECT, dialect.getClass().getName());

        if (StringUtils.hasText(dynamicMappingResourcePattern)) {
            processDynamicMappingFiles(dynamicMappingResourcePattern, sf);
        }
        // Legacy JPA implicit naming decides table and column names the mappings leave implicit;
        // it must be set before buildSessionFactory to take effect.
        sf.setImplicitNamingStrategy(new ImplicitNamingStrategyLegacyJpaImpl());
        SessionFactory sessionFactory = sf.buildSessionFactory();
        // HibernateUtil gets the raw factory, not the proxy returned below.
        initHibernateUtil(sessionFactory, dialect, sf);
        // getObject() later returns this proxy, whose getCurrentSession goes through Spring's
        // session context.
        return SpringSessionFactory.proxy(sessionFactory);
    }

    @SneakyThrows
    private Dialect resolveDialect(DataSource dataSource) {
        // A connection is opened only to read JDBC metadata and is closed by try-with-resources;
        // @SneakyThrows lets an SQLException escape unchecked and stop the build.
        try (Connection connection = dataSource.getConnection()) {
            Dialect dialect = new StandardDialectResolver()
                    .resolveDialect(
                            new DatabaseMetaDataDialectResolutionInfoAdapter(connection.getMetaData()));
            log.info("Using hibernate dialect {}", dialect);
            return dialect;
        }
    }

    private void processDynamicMappingFiles(String dynamicMappingResourcePattern, Configuration sf) {
        try {
            // No match gives an empty array and adds nothing; a failure in resolving or in any
            // loader is rethrown with the pattern, so the build stops.
            Resource[] mappings = resourcePatternResolver.getResources(dynamicMappingResourcePattern);
            for (Resource mapping : mappings) {
                DynamicXmlMappingLoader loader = new DynamicXmlMappingLoader(mapping, idColumnName);
                loader.addMapping(sf);
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not load dynamic mappings with pattern [" + dynamicMappingResourcePattern + "]", e);
        }
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Refresh events of child contexts also reach this listener; only the refresh of the
        // context holding this bean triggers registration.
        if (applicationContext.equals(event.getApplicationContext())) {
            addEventListeners(getObject());
        }
    }

    private void addEventListeners(SessionFactory sf) {
        // The object from getObject() is the proxy, which implements SessionFactoryImplementor and
        // forwards getServiceRegistry to the real factory.
        SessionFactoryImplementor sessionFactory = (SessionFactoryImplementor) sf;
        EventListenerRegistry registry = sessionFactory.getServiceRegistry().getService(EventListenerRegistry.class);

        Map<String, Object> listeners = applicationContext.getBeansWithAnnotation(EntityEventListener.class);
        for (String beanName : listeners.keySet()) {
            EntityEventListener annotation = applicationContext.findAnnotationOnBean(beanName, EntityEventListener.class);
            // Each name in the annotation is a Hibernate event type name, so one bean can be
            // registered for several events.
            for (String eventType : annotation.value()) {
                registerEntityListener(registry, eventType, listeners.get(beanName));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void registerEntityListener(EventListenerRegistry registry, String eventType, Object listener) {
        EventType<?> type = EventType.resolveEventTypeByName(eventType);
        // The bean must implement the listener interface of the named event type; otherwise
        // startup fails with IllegalStateException naming the bean and the interface.
        if (type.baseListenerInterface().isInstance(listener)) {
            registry.appendListeners((EventType<T>) type, (T) listener);
        } else {
            throw new IllegalStateException(
                    "Bean [" + listener + "] annotated with @EntityEventListener does not implement interface: " + type.baseListenerInterface().getName());
        }
    }

    private void initHibernateUtil(SessionFactory sessionFactory, Dialect dialect, LocalSessionFactoryBuilder sf) {
        DatabaseVendor vendor = DatabaseVendor.getInstance(dialect);
        HibernateUtil.init(sessionFactory, dialect, vendor, sf);
    }

}
