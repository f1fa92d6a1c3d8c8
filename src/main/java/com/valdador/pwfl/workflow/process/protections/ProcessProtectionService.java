/*
 * Contract for reading and maintaining process protections as ProcessProtectionDto values, looked
 * up by process definition, resource id and group flag.
 */
package com.valdador.pwfl.workflow.process.protections;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface ProcessProtectionService {
	public ProcessProtectionDto getGlobalProcessProtection(String processDefId,String resourceId,boolean isGroup);
	public List<ProcessProtectionDto> getProcessProtectionsForProcess(String processDefId);
	/**
	 * Adding and editing may throw SQLException, unlike the other operations.
	 */
	public Map<String,String> addProcessProtection(ProcessProtectionDto dto) throws SQLException;
	public void editProcessProtection(ProcessProtectionDto dto) throws SQLException ;
	public void deleteProcessProtection(ProcessProtectionDto dto);
	/**
	 * Deletes by the key triple instead of a whole dto.
	 */
	public void deleteProcessProtection(String resourceId,boolean isGroup,String processDefId);
}
