/*
 * Contract for listing, finding, creating, updating and deleting proxy application records by
 * string id.
 */
package com.valdador.pwfl.administration.application.plusproxy;

import java.util.List;
import java.util.Optional;

public interface PlusProxyApplicationService {

	List<PlusProxyApplicationDto> getAll();
	Optional<PlusProxyApplicationDto> findById(String id);
	Optional<PlusProxyApplicationDto> findDefaultConfiguration();
	PlusProxyApplicationDto create(PlusProxyApplicationDto application);
	/**
	 * The id is passed separately because the edit record carries none.
	 */
	PlusProxyApplicationDto update(String id, EditPlusProxyApplicationDto application);
	void delete(String id);

}
