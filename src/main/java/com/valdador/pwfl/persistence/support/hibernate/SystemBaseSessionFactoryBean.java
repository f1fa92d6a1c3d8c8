/*
 * Session factory bean that takes its missing Hibernate settings from the configuration held by
 * HibernateUtil and picks its data source at build time. In afterPropertiesSet it fills gaps in
 * its own properties, sets schema handling from SchemaCreation and the legacy JPA naming strategy,
 * then lets the parent continue. During the build it chooses the plugin data source if one exists,
 * otherwise the system configuration's data source setting, before the inherited mapping import
 * runs.
 */
package com.valdador.pwfl.persistence.support.hibernate;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.database.PluginDataSourceFactory;

import java.io.IOException;
import java.util.Optional;
import java.util.Properties;

import javax.naming.NamingException;
import javax.sql.DataSource;

import lombok.NonNull;

import org.hibernate.SessionFactory;
import org.hibernate.boot.model.naming.ImplicitNamingStrategyLegacyJpaImpl;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.tool.schema.Action;
import org.springframework.jdbc.datasource.DelegatingDataSource;
import org.springframework.jndi.JndiAccessor;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;

public class SystemBaseSessionFactoryBean extends MappingImportingSessionFactoryBean {

    /**
     * Copied only when this bean does not set them itself: show_sql true in the system
     * configuration and absent here is copied, while an explicit value here wins.
     */
    private static final String[] inheritableProperties = new String[]{
            AvailableSettings.DIALECT,
            AvailableSettings.SHOW_SQL,
            AvailableSettings.SEQUENCE_INCREMENT_SIZE_MISMATCH_STRATEGY,
            AvailableSettings.USE_NEW_ID_GENERATOR_MAPPINGS,
            AvailableSettings.IMPLICIT_NAMING_STRATEGY,
            AvailableSettings.TRANSACTION_COORDINATOR_STRATEGY,
            AvailableSettings.NATIVE_EXCEPTION_HANDLING_51_COMPLIANCE,
    };

    private final SchemaCreation schemaCreation;

    @Deprecated(since = "4.2")
    public SystemBaseSessionFactoryBean() {
        // Same as passing true, so the schema is updated from the entities.
        this(true);
    }

    public SystemBaseSessionFactoryBean(boolean updateSchemaFromEntities) {
        this(updateSchemaFromEntities ? SchemaCreation.UPDATE : SchemaCreation.NONE);
    }

    public SystemBaseSessionFactoryBean(@NonNull SchemaCreation schemaCreation) {
        this.schemaCreation = schemaCreation;
    }

    @Override
    public void afterPropertiesSet() throws IOException {
        // HibernateUtil must already hold its configuration when this runs.
        Configuration systemConfiguration = HibernateUtil.getConfiguration();
        Properties systemProperties = systemConfiguration.getProperties();
        Properties currentProperties = getHibernateProperties();

        for (String property : inheritableProperties) {
            if (!currentProperties.containsKey(property) && systemProperties.containsKey(property)) {
                currentProperties.put(property, systemProperties.getProperty(property));
            }
        }

        String externalHbm2ddlName;
        switch (schemaCreation) {
            case UPDATE:
                externalHbm2ddlName = Action.UPDATE.getExternalHbm2ddlName();
                break;
            case VALIDATE:
                externalHbm2ddlName = Action.VALIDATE.getExternalHbm2ddlName();
                break;
            case NONE:
                externalHbm2ddlName = Action.NONE.getExternalHbm2ddlName();
                break;
            default:
                // Reached only if SchemaCreation has a constant this switch does not list.
                throw new IncompatibleClassChangeError();
        }

        // Unlike the inherited settings, this always overrides any configured value; VALIDATE, for
        // example, becomes Hibernate's validate action.
        currentProperties.put(AvailableSettings.HBM2DDL_AUTO, externalHbm2ddlName);
        setImplicitNamingStrategy(new ImplicitNamingStrategyLegacyJpaImpl());

        super.afterPropertiesSet();
    }

    protected void configureSystemDataSource(Properties systemProperties) {
        DataSource dataSource = null;
        Object property;

        // A plugin data source takes precedence over the system configuration's setting.
        Optional<DataSource> pluginDataSource = PluginDataSourceFactory.findDataSource();
        if (pluginDataSource.isPresent()) {
            property = pluginDataSource.get();
        } else {
            property = systemProperties.get(AvailableSettings.DATASOURCE);
        }

        if (property == null) {
            throw new IllegalStateException("Hibernate property [" + AvailableSettings.DATASOURCE + "] is not configured");
        }

        if (property instanceof DataSource) {
            dataSource = (DataSource) property;
        } else if (property instanceof String) {
            try {
                JndiAccessor jndiAccessor = new JndiAccessor();
                dataSource = jndiAccessor.getJndiTemplate().lookup(
                        (String) property,
                        DataSource.class
                );
            } catch (NamingException e) {
                throw new IllegalStateException("Could not find DataSource in JNDI [" + property + "]", e);
            }
        }
        // The chosen data source is wrapped in a DelegatingDataSource and stored in this bean's
        // own configuration for the build that follows.
        getConfiguration().getProperties().put(AvailableSettings.DATASOURCE, new DelegatingDataSource(dataSource));
    }

    @Override
    protected SessionFactory buildSessionFactory(LocalSessionFactoryBuilder sfb) {
        configureSystemDataSource(HibernateUtil.getConfiguration().getProperties());
        return super.buildSessionFactory(sfb);
    }

}
