/*
 * Joins the translated audit type and the "procesName" parameter with ": ". A missing parameter is
 * concatenated as the text "null".
 */
package com.valdador.pwfl.audit.detailName.formatter;

import com.valdador.pwfl.audit.AuditDtoCore;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Map;

public class CreateProcessNameDetailFormatter {

	public String formatName(AuditDtoCore audit, Map<String,String> auditParams) {
		return AuditTypes.getTranslatedAuditType(audit.getAuditType()) + ": " + auditParams.get("procesName");
		
	}
}
