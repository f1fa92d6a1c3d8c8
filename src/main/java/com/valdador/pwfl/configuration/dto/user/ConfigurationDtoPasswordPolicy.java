/*
 * Password profile node keyed by profileKey, which the constructor also uses as the display value.
 * It holds priority, length bounds, character rules, change and history counts, lockout and unlock
 * settings and login options. All of these are boxed, so each can be null when not given.
 */
package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: password policy.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoPasswordPolicy extends ConfigurationDtoConfigObject {

    private String profileKey;
    private Long priority;
    private Long minPasswordLength;
    private Long maxPasswordLength;
    private Boolean requireNumbers;
    private Boolean requireSpecialCharacters;
    private Boolean requireVariableLetterSize;
    private Long changePasswordTime;
    private Long numberOfRememberedBackPasswords;
    private Long blockAfterLoginAttempts;
    private Long unblockAfter;
    private Boolean sendUnblockingEmail;
    private Boolean forcePassChange;
    private Boolean allowUniversalPasswordLogin;
    private Boolean checkPasswordAgainstDictionary;
    private Boolean requireMFA;

    public ConfigurationDtoPasswordPolicy(String profileKey) {
        super(profileKey);
        this.profileKey = profileKey;
    }
}
