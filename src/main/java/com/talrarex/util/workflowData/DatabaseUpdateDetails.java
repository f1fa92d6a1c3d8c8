/*
 * A Lombok data class with a builder that names the package, process definition and variable of a
 * database update, and whether filled tables are updated too.
 */
package com.talrarex.util.workflowData;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DatabaseUpdateDetails {
	
	private String packageId;
	private String processDefId;
	private String variableId;
	private String variableClass;
	private boolean updateFilledTables;

}
