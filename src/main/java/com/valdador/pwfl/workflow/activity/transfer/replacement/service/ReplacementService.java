/*
 * Declares the operations on replacement records, each tied to a process definition id and a
 * variable id, on top of the generic editing operations inherited from EditableService.
 * ReplacementServiceImpl is the implementation that backs them.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.service;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.NewReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReadReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementTypeDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.process.dto.VariableDto;

import java.util.List;

public interface ReplacementService extends EditableService<Replacement, Long> {

	Replacement getReplacement(String processDefId, String variableId, UserInfoType type);

	ReplacementDto toDto(Replacement replacement);

	List<Replacement> findByProcessDefId(String processDefId);
	
	/**
	 * start and limit are applied after sorting. A null for either skips that step, which is how
	 * the three-argument overload returns everything.
	 */
	List<ReadReplacementDto> getReplacementVariables(String processDefId, Integer start, Integer limit, String sortBy, SortDirection sortDirection);
	
	List<ReadReplacementDto> getReplacementVariables(String processDefId, String sortBy, SortDirection sortDirection);
	
	long getReplacementVariablesCount(String processDefId);
	
	/**
	 * Returns the Long given back by the repository save. It rejects a record whose process,
	 * variable and type triple already exists.
	 */
	Long saveReplacement(NewReplacementDto replacement);

	ReplacementTypeDto getReplacementType(String processDefId);

	List<VariableDto> getVariables(String processDefId);

	void deleteReplacementVariables(String processDefId);
}
