/*
 * Writes an automatic-logout audit record with the start time, user name and success flag, built
 * and logged in one chained call.
 */
package com.talrarex.util;

import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Date;

public class AuditLogout 
{
	public static void logAudit(Date started, boolean success, String userName)
	{
		ManualAuditBuilder.getInstance()
		.type(AuditTypes.AUDIT_AUTOMATIC_LOGOUT)
		.started(started)
		.username(userName)
		.success(success)
		.build()
		.log();
	}
	
}
