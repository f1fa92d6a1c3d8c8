/*
 * Fixed registry from fully qualified entity class names to the loaders that add their Hibernate
 * mappings, plus extra loaders some entities must bring along. User, user group and substitution
 * mappings come from hbm.xml files on the class path; position, organizational unit and role use
 * their annotated classes. Both maps are filled once in the static initializer and only read
 * afterwards, so every caller receives the same loader instances.
 */
package com.valdador.pwfl.persistence.support.hibernate;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.persistence.support.hibernate.mapping.AnnotationMappingLoader;
import com.valdador.pwfl.persistence.support.hibernate.mapping.DynamicXmlMappingLoader;
import com.valdador.pwfl.persistence.support.hibernate.mapping.MappingLoader;
import com.valdador.pwfl.translation.configElements.OrganizationalUnitTranslation;
import com.valdador.pwfl.translation.configElements.PositionTranslation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;
import org.springframework.util.Assert;

public abstract class StaticHibernateMappingLoaderLocator {

    private static final Map<String, MappingLoader> mappings = new HashMap<>();
    private static final Map<String, List<MappingLoader>> obligatoryMappingsForEntity = new HashMap<>();

    static {
        // The hbm.xml paths below are resolved through this class's own class loader.
        ClassLoader classLoader = StaticHibernateMappingLoaderLocator.class.getClassLoader();

        mappings.put("com.valdador.pwfl.administration.user.User", new DynamicXmlMappingLoader(new ClassPathResource("/hibernate/User.hbm.xml", classLoader)));
        mappings.put("com.valdador.pwfl.administration.user.UserGroup", new DynamicXmlMappingLoader(new ClassPathResource("/hibernate/UserGroup.hbm.xml", classLoader)));

        mappings.put("com.valdador.pwfl.administration.structure.Position", new AnnotationMappingLoader(Position.class));
        mappings.put("com.valdador.pwfl.administration.structure.OrganizationalUnit", new AnnotationMappingLoader(OrganizationalUnit.class));
        mappings.put("com.valdador.pwfl.administration.structure.Role", new AnnotationMappingLoader(Role.class));

        mappings.put("com.valdador.pwfl.administration.substitution.Substitution", new DynamicXmlMappingLoader(new ClassPathResource("/hibernate/Substitution.hbm.xml", classLoader)));

        // computeIfAbsent creates the list on first use, so more loaders for the same entity would
        // append; position and organizational unit each get their translation entity.
        obligatoryMappingsForEntity.computeIfAbsent("com.valdador.pwfl.administration.structure.Position", k -> new ArrayList<>()).add(new AnnotationMappingLoader(PositionTranslation.class));
        obligatoryMappingsForEntity.computeIfAbsent("com.valdador.pwfl.administration.structure.OrganizationalUnit", k -> new ArrayList<>()).add(new AnnotationMappingLoader(OrganizationalUnitTranslation.class));
    }

    public static MappingLoader getMappingLoader(String entityName) {
        Assert.hasText(entityName, "Entity name must not be empty");
        // Returns null for a name with no registered loader; a null or blank name throws
        // IllegalArgumentException.
        return mappings.get(entityName);
    }

    public static List<MappingLoader> getObligatoryMappingLoadersForEntity(String entityName) {
        Assert.hasText(entityName, "Entity name must not be empty");
        // Entities without obligatory mappings get a new empty list, so callers can loop without a
        // null check.
        return obligatoryMappingsForEntity.getOrDefault(entityName, new ArrayList<>());
    }

}
