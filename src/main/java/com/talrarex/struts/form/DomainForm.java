package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionForm;

/**
 * Struts form bean of the LDAP server (domain) form (ChangeDomainAction): connection and search
 * settings and the attribute mappings. An empty password keeps the stored one.
 */
@Getter
@Setter
public class DomainForm extends ActionForm {

	private String domainId;

	private String domainName;

	private String domainServer;

	private String domainServerPort;

	private String domainUser;

	private String domainUserPassword;

	private String domainBaseSearch;

	private String usernameTemplate;

	private String domainSpnego;

	private String usernameMapping;

	private String firstnameMapping;

	private String lastnameMapping;

	private String emailMapping;

	private String memberMapping;

	private String memberOfMapping;

	private String numberMapping;

	private Boolean ldapOverSsl;

	/**
	 * The fields a domain cannot do without: a name, a server and a numeric port.
	 */
	public boolean validateSelectedFields() {
		return StringUtils.isNotBlank(domainName) && StringUtils.isNotBlank(domainServer)
				&& StringUtils.isNumeric(StringUtils.trim(domainServerPort)) && StringUtils.isNotBlank(domainServerPort);
	}
}
