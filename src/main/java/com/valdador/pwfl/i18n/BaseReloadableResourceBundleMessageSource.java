/*
 * Message source that, after each properties file loads, doubles single quotes in values that
 * contain a "{0" placeholder.
 */
package com.valdador.pwfl.i18n;

import java.io.IOException;
import java.util.Properties;

import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.Resource;

public class BaseReloadableResourceBundleMessageSource extends ReloadableResourceBundleMessageSource {

	@Override
	protected Properties loadProperties(Resource resource, String filename) throws IOException {
		Properties props = super.loadProperties(resource, filename);
		// podwaja apostrofy w komunikatach z argumentami, aby MessageFormat traktowal je doslownie
		props.forEach((k,v) -> {
			// For example, it's {0} becomes it''s {0}, which MessageFormat prints as it's; values
			// without "{0" keep their single quotes unchanged.
			if(v.toString().contains("'") && v.toString().contains("{0")) {
				props.put(k, v.toString().replace("'", "''"));
			}
		});
		return props;
	}
}
