/*
 * Exposes the activity, process and package identifiers held by FunctionContext.current() as
 * functions, each a plain read of that context. isMobile is marked browser-only, and its
 * server-side body always throws, so evaluating it on the server fails instead of returning a
 * value.
 */
package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.core.function.FunctionContext;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;

@Functions
public class ActivityInfoFunctions {
	
	@Function
	public String currentActivityDefId() {
		return FunctionContext.current().getActivityDefId();
	}
	
	@Function
	public String currentActivityId() {
		return FunctionContext.current().getActivityId();
	}
	
	@Function
	public String currentProcessDefId() {
		return FunctionContext.current().getProcessDefId();
	}
	
	@Function
	public String currentProcessId() {
		return FunctionContext.current().getProcessId();
	}
	
	@Function
	public String currentPackageId() {
		return FunctionContext.current().getPackageId();
	}
	
	@Function(accessibility = com.valdador.pwfl.core.function.Function.FunctionAccessibility.BROWSER)
	public Boolean isMobile() {
		throw new RuntimeException("isMobile function cannot be run on the server side");
	}
}
