/*
 * Enumerates the kinds of condition a document authorization rule can use, each bound to a string
 * key and two flags. The static lookups resolve a key back to its constant by scanning the
 * constants in declaration order.
 */
package com.valdador.pwfl.workflow.constant;

import java.beans.ConstructorProperties;
import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(value = {"value", "indexMandatory", "comparison"})))
public enum DocumentAuthorizationConditionType {

	COMPAREVALUES("compareValues", true, true),
	USERPROCESS("userProcessesDocuments", false, false),
	USERPROCESSORSUBST("userProcessesOrSubstitutionDocuments", false, false),
	USEROUPROCESS("userOuProcessesDocuments", false, false),
	USERSUBOUPROCESS("userSubOuProcessesDocuments", false, false),
	USEROUS("userOuDocuments", true, false),
	USERSUBOUS("userSubOuDocuments", true, false),
	USEROUSYMBOLS("userOuSymbolDocuments", true, false),
	USERSUBOUSYMBOLS("userSubOuSymbolDocuments", true, false);
	
	// Exact, case-sensitive match on the key. A null argument gives false rather than an
	// exception, because equals is called on each constant's key.
	public static boolean contains(String value) {
		return Arrays.asList(DocumentAuthorizationConditionType.values()).stream().anyMatch(c -> c.getValue().equals(value));
	}
	
	// Same scan as contains, but returns the first matching constant, or null when no key matches,
	// so callers must check for null.
	public static DocumentAuthorizationConditionType getType(String value) {
		return Arrays.asList(DocumentAuthorizationConditionType.values()).stream().filter(c -> c.getValue().equals(value)).findFirst().orElse(null);
	}
	
	private String value;
	private boolean indexMandatory;
	private boolean comparison;
	
}
