/*
 * Session factory bean that, before building, adds the mappings for the entity names in
 * importedMappings, each followed by that entity's obligatory mappings, all from
 * StaticHibernateMappingLoaderLocator.
 */
package com.valdador.pwfl.persistence.support.hibernate;

import com.valdador.pwfl.persistence.support.hibernate.mapping.MappingLoader;

import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;

public class MappingImportingSessionFactoryBean extends LocalSessionFactoryBean {

    private String[] importedMappings;

    public String[] getImportedMappings() {
        return importedMappings;
    }

    public void setImportedMappings(String[] importedMappings) {
        this.importedMappings = importedMappings;
    }

    @Override
    protected SessionFactory buildSessionFactory(LocalSessionFactoryBuilder sessionFactoryBuilder) {
        // Null means no imported mappings; only the configured ones are built.
        if (importedMappings != null) {
            for (String mapping : importedMappings) {
                MappingLoader loader = StaticHibernateMappingLoaderLocator.getMappingLoader(mapping);
                try {
                    // A name unknown to the locator yields a null loader, so this call fails and
                    // surfaces as the could-not-load error for that entity.
                    loader.addMapping(sessionFactoryBuilder);
                    for (MappingLoader obligatoryMappingLoader : StaticHibernateMappingLoaderLocator.getObligatoryMappingLoadersForEntity(mapping)) {
                        try {
                            obligatoryMappingLoader.addMapping(sessionFactoryBuilder);
                        } catch (Exception e) {
                            // The outer catch wraps this again, so it reaches the caller nested
                            // under the entity's could-not-load error.
                            throw new RuntimeException("Could not load obligatory mapping for entity [" + mapping + "]", e);
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Could not load mapping for entity [" + mapping + "]", e);
                }
            }
        }
        return super.buildSessionFactory(sessionFactoryBuilder);
    }

}
