/*
 * Plugin module that gives a plugin its own Hibernate session factory and transaction manager.
 * initModule parses the definition's packagesToScan and schema attributes into a ModuleSpec. It
 * then registers a bean definition for the nested configuration class in the plugin's context,
 * with the spec as its constructor argument. That configuration builds a session factory that
 * scans the given packages with the given schema-creation mode, plus a transaction manager over
 * it. Transaction management is enabled in proxy mode.
 */
package com.valdador.pwfl.plugin.modules;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.config.ModuleDefinition;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.core.support.context.ComponentScanExcluded;
import com.valdador.pwfl.persistence.support.hibernate.SchemaCreation;
import com.valdador.pwfl.persistence.support.hibernate.SystemBaseSessionFactoryBean;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Slf4j
public class HibernatePersistenceModule extends ModuleSupport<Void> {

    public static final String NAME = "persistence-hibernate";

    @Override
    protected void initModule() throws PluginsException {
        ModuleSpec spec = ModuleSpec.parse(getDefinition());
        log.info("Registering hibernate-persistence layer spec={}", spec);

        // The bean is named "persistence-hibernate@configuration". The spec is supplied as an
        // untyped constructor argument, which Spring matches to the configuration's constructor by
        // type.
        getPlugin().getContext()
                .registerBeanDefinition(NAME + "@configuration",
                        new RootBeanDefinition(
                                HibernatePersistenceConfiguration.class,
                                constructorArgs(spec),
                                new MutablePropertyValues()));
    }

    @AllArgsConstructor
    private static class ModuleSpec {
        /**
         * Used as the scan list whenever the attribute yields no package names.
         */
        static final String[] SCAN_ROOT = {""};

        @NonNull
        final String[] packagesToScan;
        @NonNull
        final SchemaCreation schemaCreation;

        static ModuleSpec parse(ModuleDefinition definition) {
            // A missing packagesToScan attribute defaults to "", which parses to zero packages.
            String[] packages = parsePackages(ModuleHelper.getAttribute("packagesToScan", definition, ""));
            // The schema value is upper-cased and must then match a SchemaCreation constant
            // exactly. Any other value makes valueOf throw IllegalArgumentException, so module
            // initialisation fails.
            SchemaCreation schemaCreation = SchemaCreation.valueOf(ModuleHelper.getAttribute("schema", definition).toUpperCase());
            return new ModuleSpec(packages.length == 0 ? SCAN_ROOT : packages, schemaCreation);
        }

        private static String[] parsePackages(String packages) {
            // StringUtils.split drops empty tokens between adjacent commas, and each remaining
            // token is trimmed. For example, "a.b, c.d,,e" gives "a.b", "c.d", "e".
            return Arrays.stream(StringUtils.split(packages, ','))
                    .map(String::trim)
                    .toArray(String[]::new);
        }
    }

    @ComponentScanExcluded
    @Configuration
    @EnableTransactionManagement(mode = AdviceMode.PROXY)
    @RequiredArgsConstructor
    private static class HibernatePersistenceConfiguration {
        @NonNull
        final ModuleSpec spec;

        @Bean
        public LocalSessionFactoryBean sessionFactory() {
            SystemBaseSessionFactoryBean sessionFactoryBean = new SystemBaseSessionFactoryBean(spec.schemaCreation);
            sessionFactoryBean.setPackagesToScan(spec.packagesToScan);
            return sessionFactoryBean;
        }

        @Bean
        public PlatformTransactionManager transactionManager(SessionFactory sessionFactory) {
            return new HibernateTransactionManager(sessionFactory);
        }
    }

    /**
     * Each argument is added as a generic value with no index or type, so Spring matches it to a
     * constructor parameter by type.
     */
    private static ConstructorArgumentValues constructorArgs(Object... args) {
        ConstructorArgumentValues constructorArgs = new ConstructorArgumentValues();
        for (Object arg : args) {
            constructorArgs.addGenericArgumentValue(arg);
        }
        return constructorArgs;
    }
}
