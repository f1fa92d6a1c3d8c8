/*
 * Defines four built-in password policy profiles, BASIC, INCREASED, HIGH and VERY_HIGH, each
 * wrapping one PasswordPolicyProfile built once when the enum is initialised. The constructor
 * marks each profile as a default and stamps its key with the constant name. getProfile then fills
 * in an id from the constant's position and a localized name on every call, mutating and returning
 * that same shared instance. The first three are flagged deprecated. VERY_HIGH alone has longer
 * limits, remembers ten previous passwords and enables the dictionary check.
 */
package com.valdador.pwfl.administration.user.security;

import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Arrays;

public enum DefaultPasswordPolicyProfile {

	/**
	 * Priority falls from 3 here to 0 for VERY_HIGH.
	 */
	BASIC(PasswordPolicyProfile.builder()
			.changePasswordTime(30L)
			.minPasswordLength(6L)
			.maxPasswordLength(20L)
			.requireVariableLetterSize(false)
			.requireNumbers(false)
			.requireSpecialCharacters(false)
			.numberOfRememberedBackPasswords(1L)
			.sendUnblockingEmail(false)
			.forcePassChange(false)
			.priority(3L)
			.allowUniversalPasswordLogin(true)
			.deprecated(true)
			.build()),
	
	INCREASED(PasswordPolicyProfile.builder()
			.changePasswordTime(30L)
			.minPasswordLength(8L)
			.maxPasswordLength(20L)
			.requireVariableLetterSize(false)
			.requireNumbers(false)
			.requireSpecialCharacters(false)
			.numberOfRememberedBackPasswords(1L)
			.sendUnblockingEmail(false)
			.forcePassChange(false)
			.priority(2L)
			.allowUniversalPasswordLogin(true)
			.deprecated(true)
			.build()),
	
	HIGH(PasswordPolicyProfile.builder()
			.changePasswordTime(30L)
			.minPasswordLength(8L)
			.maxPasswordLength(20L)
			.requireVariableLetterSize(true)
			.requireNumbers(true)
			.requireSpecialCharacters(true)
			.numberOfRememberedBackPasswords(1L)
			.sendUnblockingEmail(false)
			.forcePassChange(false)
			.priority(1L)
			.allowUniversalPasswordLogin(true)
			.deprecated(true)
			.build()),
	
	VERY_HIGH(PasswordPolicyProfile.builder()
			.changePasswordTime(30L)
			.minPasswordLength(12L)
			.maxPasswordLength(64L)
			.requireVariableLetterSize(true)
			.requireNumbers(true)
			.requireSpecialCharacters(true)
			.numberOfRememberedBackPasswords(10L)
			.sendUnblockingEmail(false)
			.forcePassChange(false)
			.priority(0L)
			.allowUniversalPasswordLogin(true)
			.checkPasswordAgainstDictionary(true)
			.build());
	
	private final PasswordPolicyProfile profile;
	
	/**
	 * The builder's instance is kept as-is, so every caller of getProfile receives this one
	 * object, and any change a caller makes to it is seen by all others.
	 */
	private DefaultPasswordPolicyProfile(PasswordPolicyProfile profile) {
		profile.setDefaultProfile(true);
		profile.setProfileKey(this.name());
		this.profile = profile;
	}

	/**
	 * The id and name are reassigned on each call rather than in the constructor. The name is
	 * therefore resolved through MessageHelper at call time, using the key "password.profile."
	 * plus the constant name, together with the stored profile key.
	 */
	public PasswordPolicyProfile getProfile() {
		String profileKey = profile.getProfileKey();
		profile.setId(generateId());
		profile.setName(MessageHelper.getMessage("password.profile." + this.name(), profileKey));
		return profile;
	}
	
	/**
	 * The id is the constant's index in values(). BASIC is 0, INCREASED 1, HIGH 2 and VERY_HIGH 3,
	 * so reordering or inserting constants changes the ids.
	 */
	private Long generateId() {
		return (long) Arrays.asList(DefaultPasswordPolicyProfile.values()).indexOf(this);
	}

}
