package com.valdador.pwfl.persistence.support.hibernate.mapping;

import java.io.IOException;

import org.hibernate.MappingException;
import org.hibernate.cfg.Configuration;

/**
 * 
 * 
 * Defines method for loading mapping with hibernate configuration
 *
 */
public interface MappingLoader {
	
	/**
	 * Adds one mapping source to the given configuration; called before the configuration builds
	 * its session factory.
	 */
	public void addMapping(Configuration configuration) throws MappingException, IOException;

}
