/*
 * Turns the raw parameters of an add-user audit record into an ordered display map keyed by
 * AuditParamsNames labels. It copies six values unchanged and translates each listed position name
 * through I18NCustom, which is built from the current request. Any exception, including a
 * NullPointerException when the position entry is absent, is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddUserFormatter extends Formatter {
	
	private static final Logger log = LoggerFactory.getLogger(AddUserFormatter.class);
	
	private final String userIdKey = "userId";
	private final String userFirstNameKey = "userFirstName";
	private final String userLastNameKey = "userLastName";
	private final String userEmailKey = "userEmail";
	private final String userNumberKey = "userNumber";
	private final String userGroupNameKey = "userGroupName";
	private final String userPositionsNameKey = "userPositionsName";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			
			String userId = map.get(userIdKey);
			String userFirstName = map.get(userFirstNameKey);
			String userLastName = map.get(userLastNameKey);
			String userEmail = map.get(userEmailKey);
			String userNumber = map.get(userNumberKey);
			String userGroupName = map.get(userGroupNameKey);
			String userPositionsName = map.get(userPositionsNameKey);
			
			I18NCustom customI18N = new I18NCustom(SessionUtils.getCurrentRequest());
			
			// Insertion order is kept, so entries are shown in the order they are put below.
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

			formattedMap.put(AuditParamsNames.USERNAME.toString(), userId);
			formattedMap.put(AuditParamsNames.USERFIRSTNAME.toString(), userFirstName);
			formattedMap.put(AuditParamsNames.USERLASTNAME.toString(), userLastName);
			formattedMap.put(AuditParamsNames.USEREMAIL.toString(), userEmail);
			formattedMap.put(AuditParamsNames.USERNUMBER.toString(), userNumber);
			formattedMap.put(AuditParamsNames.USERGROUPNAME.toString(), userGroupName);
			// Splits only on comma plus space: "a, b" gives two names that are translated and
			// rejoined as "A, B", while "a,b" stays one name and is looked up whole.
			String userPositions = Arrays.stream(userPositionsName.split(", "))
				.map(position -> customI18N.getString(position))
				.collect(Collectors.joining(", "));
			
			formattedMap.put(AuditParamsNames.USERPOSITIONSNAME.toString(), userPositions);
			
			return formattedMap;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}
	
}
