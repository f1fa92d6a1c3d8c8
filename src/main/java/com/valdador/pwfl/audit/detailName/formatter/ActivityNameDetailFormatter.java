/*
 * Builds an audit entry's display name from the translated audit type and the name of the activity
 * that the audit parameters point to. When no activity is found, it returns the type alone.
 */
package com.valdador.pwfl.audit.detailName.formatter;

import com.valdador.pwfl.audit.AuditDtoCore;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.Map;

public class ActivityNameDetailFormatter {
	
	private final ActivityService activityService;
	
	public ActivityNameDetailFormatter() {
	    this.activityService = SpringContext.getBean(ActivityService.class);		
	}

	public String formatName(AuditDtoCore audit, Map<String,String> auditParams) {
        String activityId;
        String processId;
		// Capitalized keys win. When "ActivityId" is present, both ids come from the capitalized
		// pair, so "processId" is never read even if "ProcessId" is absent and yields null.
		if (auditParams.containsKey("ActivityId")) {
            activityId = auditParams.get("ActivityId");
            processId = auditParams.get("ProcessId");
        } else {
            activityId = auditParams.get("activityId");
            processId = auditParams.get("processId");
        }

        Activity activity = this.activityService.getActivity(processId, activityId);

        if (activity == null) {
            return AuditTypes.getTranslatedAuditType(audit.getAuditType());
        }

		// For example, a translated type "Started" and an activity named "Approve" give "Started:
		// Approve".
		return AuditTypes.getTranslatedAuditType(audit.getAuditType()) + ": " + activity.getName();
	}
}
