/*
 * Builds an audit display name from the translated audit type and the view named by the "viewId"
 * parameter. It uses the view's translated name when the view is found and the raw id otherwise.
 */
package com.valdador.pwfl.audit.detailName.formatter;

import com.valdador.pwfl.audit.AuditDtoCore;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ViewDetailNameFormatter {
	
	
	private final ViewService viewService;
	
	public ViewDetailNameFormatter() {
	    this.viewService = SpringContext.getBean(ViewService.class);
	}

	public String formatName(AuditDtoCore audit, Map<String,String> auditParams) {
		String viewId = auditParams.get("viewId");
		
		if(StringUtils.isBlank(viewId))
			return AuditTypes.getTranslatedAuditType(audit.getAuditType());
		
		// Long.valueOf throws NumberFormatException on a non-numeric id such as "v1". Blank or
		// missing ids have already returned the bare type above.
		ViewDto view = viewService.getView(Long.valueOf(viewId));
		if(view != null)
			return AuditTypes.getTranslatedAuditType(audit.getAuditType()) + ": " + view.getTranslatedName();
		else
			return AuditTypes.getTranslatedAuditType(audit.getAuditType()) + ": " + viewId;
	}
}
