package com.valdador.pwfl.workflow.form.documentview.graphapi.users;

import java.util.List;

/**
 * A Microsoft Graph (Entra ID) user with the attributes read from the directory; the hire date is
 * the text of its timestamp.
 */
public record GraphUserDto(
		String id,
		String displayName,
		String givenName,
		String surname,
		String userPrincipalName,
		String userType,
		String jobTitle,
		String companyName,
		String department,
		String employeeId,
		String employeeType,
		String employeeHireDate,
		String officeLocation,
		String streetAddress,
		String city,
		String state,
		String postalCode,
		String country,
		List<String> businessPhones,
		String mobilePhone,
		String mail,
		String faxNumber,
		String mailNickname,
		String ageGroup,
		String consentProvidedForMinor) {
}
