/*
 * Mutable holder for a workflow user's credentials, domain and login details. Both constructors
 * set the credentials, and the domain id and name keep their field defaults unless the
 * four-argument constructor or a setter replaces them. Lombok supplies the getters and the mobile
 * and login-type setters, while the other setters are written out by hand.
 */
package com.talrarex.security;

import com.valdador.pwfl.administration.authentication.LoginType;

import lombok.Getter;
import lombok.Setter;

public class WorkflowPrincipal
{
	@Getter
	private String username;
	
	@Getter
	private String password;
	
	@Getter
	private String domainId = "plusworkflow";
	
	@Getter
	private String domainName = "plusworkflow";
	
	@Setter
	@Getter
	private boolean isMobile = false;

	/** how the login was made, when known (e.g. SSO) */
	@Setter
	@Getter
	private LoginType authenticationMethod;
	
	

	/**
	 * Only the credentials are set here, so the domain id and name stay at the defaults from their
	 * initializers.
	 */
	public WorkflowPrincipal(String username, String password)
	{
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Replaces both domain defaults with the arguments as given, including null.
	 */
	public WorkflowPrincipal(String username, String password, String domainId, String domainName)
	{
		this.username = username;
		this.password = password;
		this.domainId = domainId;
		this.domainName = domainName;
	}
	
	public String toString()
	{
		return  username + " " + 
				password + " " +
				domainId + " " +
				domainName + " " +
				isMobile;
	}


	public void setUsername(String username) {
		this.username = username;
	}


	public void setPassword(String password) {
		this.password = password;
	}


	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}


	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

}
