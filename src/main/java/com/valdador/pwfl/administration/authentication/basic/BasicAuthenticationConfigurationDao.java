/*
 * Persistence contract for BasicAuthenticationConfiguration keyed by String, adding a fetch of all
 * rows in Sorter order.
 */
package com.valdador.pwfl.administration.authentication.basic;

import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.EditableDao;
import java.util.List;

public interface BasicAuthenticationConfigurationDao extends EditableDao<BasicAuthenticationConfiguration, String> {

	List<BasicAuthenticationConfiguration> getAll(Sorter sorter);
}
