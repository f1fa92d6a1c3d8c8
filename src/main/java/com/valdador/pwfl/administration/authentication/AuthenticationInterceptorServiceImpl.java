/*
 * Wraps a user name in a WorkflowPrincipal and passes it to the globally obtained authentication
 * interceptor's before-login step, or its reverse. It then returns the name as the principal holds
 * it afterwards.
 */
package com.valdador.pwfl.administration.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.valdador.plugin.framework.service.Provides;

import org.springframework.stereotype.Service;

@Service
@Provides(AuthenticationInterceptorService.class)
public class AuthenticationInterceptorServiceImpl implements AuthenticationInterceptorService {

	@Override
	public String runBeforeSystemLogin(String username, LoginType loginType){
		AuthenticationInterceptor interceptor = AuthenticationInterceptor.getInterceptor();
		WorkflowPrincipal workflowPrincipal = new WorkflowPrincipal(username, "");
		interceptor.beforeSystemLogin(workflowPrincipal, loginType);
		// The name is read back from the principal after the interceptor call, so any change the
		// interceptor makes to it reaches the caller.
		return workflowPrincipal.getUsername();
	}

	@Override
	public String runReverseBeforeSystemLogin(String username, LoginType loginType){
		// Same flow as runBeforeSystemLogin, but calls the interceptor's reverse step.
		AuthenticationInterceptor interceptor = AuthenticationInterceptor.getInterceptor();
		WorkflowPrincipal workflowPrincipal = new WorkflowPrincipal(username, "");
		interceptor.reverseBeforeSystemLogin(workflowPrincipal, loginType);
		return workflowPrincipal.getUsername();
	}

}
