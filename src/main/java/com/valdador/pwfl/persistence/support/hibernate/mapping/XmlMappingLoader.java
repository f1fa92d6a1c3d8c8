/*
 * Adds one XML mapping resource to a Hibernate Configuration. The public addMapping opens a fresh
 * stream from the resource and passes it to the protected overload, which subclasses override to
 * change how the stream is consumed. It then closes the stream in finally, ignoring close errors.
 */
package com.valdador.pwfl.persistence.support.hibernate.mapping;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.hibernate.MappingException;
import org.hibernate.cfg.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

/**
 * 
 * 
 * This class is responsible for adding xml mapping to hibernate {@link Configuration}
 * 
 *
 */
public class XmlMappingLoader implements MappingLoader {
	
	private Resource mapping;
	
	public XmlMappingLoader(Resource mapping) {
		Assert.notNull(mapping,"Mapping must not be null");
		// Fails with IllegalArgumentException at construction, so a missing file surfaces when the
		// loader is created rather than when Hibernate is configured.
		Assert.isTrue(mapping.exists(),"Mapping resource ["+mapping+"] does not exists");
		this.mapping = mapping;
	}
	
	public Resource getMapping() {
		return mapping;
	}

	public void addMapping(Configuration configuration) throws MappingException, IOException {		
        InputStream is = mapping.getInputStream();
        try {
        	addMapping(is,configuration);
        } finally {
            IOUtils.closeQuietly(is);
        }
	}
	
	protected void addMapping(InputStream mappingStream, Configuration configuration) throws IOException, MappingException {
		configuration.addInputStream(mappingStream);
	}

}
