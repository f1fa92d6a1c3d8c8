package com.valdador.pwfl.persistence.support.hibernate;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jakarta.persistence.Converter;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Entity;
import jakarta.persistence.MappedSuperclass;

import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.TypeFilter;

/**
 * Picks the classes the session factory maps from the scanned packages: those with a JPA annotation
 * (entity, embeddable, mapped superclass, converter), as Spring does by default, except the named
 * classes: older copies of an entity that stands under two names (same entity name, same table),
 * which Hibernate cannot map twice.
 */
public class EntityCopiesTypeFilter implements TypeFilter {

	private static final List<TypeFilter> JPA_TYPES = List.of(
			new AnnotationTypeFilter(Entity.class, false),
			new AnnotationTypeFilter(Embeddable.class, false),
			new AnnotationTypeFilter(MappedSuperclass.class, false),
			new AnnotationTypeFilter(Converter.class, false));

	private Set<String> excludedClassNames = new HashSet<>();

	public void setExcludedClassNames(Set<String> excludedClassNames) {
		this.excludedClassNames = excludedClassNames;
	}

	@Override
	public boolean match(MetadataReader metadataReader, MetadataReaderFactory metadataReaderFactory) throws IOException {
		if (excludedClassNames.contains(metadataReader.getClassMetadata().getClassName())) {
			return false;
		}
		for (TypeFilter filter : JPA_TYPES) {
			if (filter.match(metadataReader, metadataReaderFactory)) {
				return true;
			}
		}
		return false;
	}
}
