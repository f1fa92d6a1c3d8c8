/*
 * Service contract for BasicAuthenticationConfiguration: generic editing, a save returning a
 * String, and a listing of all rows in Sorter order.
 */
package com.valdador.pwfl.administration.authentication.basic;

import com.valdador.pwfl.support.EditableService;

import com.valdador.pwfl.search.Sorter;
import java.util.List;

public interface BasicAuthenticationConfigurationService extends EditableService<BasicAuthenticationConfiguration, String> {

	String save(BasicAuthenticationConfiguration entity);

	List<BasicAuthenticationConfiguration> getAll(Sorter sorter);
}
