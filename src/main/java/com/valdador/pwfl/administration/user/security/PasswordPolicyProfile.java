/*
 * Converts a stored password policy entity into a flat profile object for the administration
 * layer, and writes its settings back into entities. The create method copies the entity's
 * settings and resolves the display name through a service looked up from the Spring context, then
 * cleans it with Jsoup. The audit methods build ordered maps of the settings, either as plain
 * values or as before-and-after pairs against a stored entity. Sorting places default profiles
 * first, then orders by ascending priority.
 */
package com.valdador.pwfl.administration.user.security;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import java.beans.ConstructorProperties;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.jetbrains.annotations.NotNull;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Lombok's all-args constructor takes parameters in field declaration order, so the
 * ConstructorProperties names must list every field in that same order; adding or reordering a
 * field means updating this list too.
 */
@Builder
@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"id", "defaultProfile", "name", "profileKey", "changePasswordTime", "minPasswordLength", "maxPasswordLength", "requireVariableLetterSize", "requireNumbers", "requireSpecialCharacters", "numberOfRememberedBackPasswords", "blockAfterLoginAttempts", "unblockAfter", "sendUnblockingEmail", "forcePassChange", "priority", "allowUniversalPasswordLogin", "deprecated", "checkPasswordAgainstDictionary", "requireMFA"})))
public class PasswordPolicyProfile implements Comparable<PasswordPolicyProfile> {
    private Long id;
    // The create method always sets this to false, and compareTo sorts profiles with it set ahead
    // of all others.
    private boolean defaultProfile;

    private String name;

    private String profileKey;
    private Long changePasswordTime;
    private Long minPasswordLength;
    private Long maxPasswordLength;
    private boolean requireVariableLetterSize;
    private boolean requireNumbers;
    private boolean requireSpecialCharacters;
    private Long numberOfRememberedBackPasswords;
    private Long blockAfterLoginAttempts;
    private Long unblockAfter;
    private boolean sendUnblockingEmail;
    private boolean forcePassChange;
    // compareTo unboxes this through Long.compare, so every profile being sorted needs a non-null
    // priority.
    private Long priority;
    private boolean allowUniversalPasswordLogin;
    private boolean deprecated;
    private boolean checkPasswordAgainstDictionary;
    private boolean requireMFA;

    // The id is also passed to getName, which takes a primitive long, so the entity must already
    // carry an id. The name comes from the translation service rather than from the entity, and
    // defaultProfile is fixed to false regardless of the source.
    public static PasswordPolicyProfile create(UserPasswordPolicyProfile userProfile) {
        return PasswordPolicyProfile.builder()
                .id(userProfile.getId())
                .defaultProfile(false)
                .name(getName(userProfile.getId()))
                .profileKey(userProfile.getProfileKey())
                .changePasswordTime(userProfile.getChangePasswordTime())
                .minPasswordLength(userProfile.getMinPasswordLength())
                .maxPasswordLength(userProfile.getMaxPasswordLength())
                .requireVariableLetterSize(userProfile.getRequireVariableLetterSize())
                .requireNumbers(userProfile.getRequireNumbers())
                .requireSpecialCharacters(userProfile.getRequireSpecialCharacters())
                .numberOfRememberedBackPasswords(userProfile.getNumberOfRememberedBackPasswords())
                .blockAfterLoginAttempts(userProfile.getBlockAfterLoginAttempts())
                .unblockAfter(userProfile.getUnblockAfter())
                .sendUnblockingEmail(userProfile.getSendUnblockingEmail())
                .forcePassChange(userProfile.getForcePassChange())
                .priority(userProfile.getPriority())
                .allowUniversalPasswordLogin(userProfile.getAllowUniversalPasswordLogin())
                .checkPasswordAgainstDictionary(userProfile.isCheckPasswordAgainstDictionary())
                .requireMFA(userProfile.isRequireMFA())
                .build();
    }

    // The service is fetched from the Spring context at call time, so this static method works
    // only once the application context is running. Jsoup's basic safelist keeps simple formatting
    // tags and strips everything else, such as scripts and attributes outside that list.
    public static String getName(long profileId) {
        PasswordPolicyService passwordPolicyService = SpringContext.getBean(PasswordPolicyService.class);
        String translatedName = passwordPolicyService.getPasswordPolicyTranslation(profileId, TranslatedFieldType.NAME);
        return Jsoup.clean(translatedName, Safelist.basic());
    }

    // Only id and priority are set here, because fillEntity never touches them; updating an
    // existing entity through fillEntity therefore keeps its stored id and priority.
    public UserPasswordPolicyProfile toNewEntity(){
        UserPasswordPolicyProfile profile = new UserPasswordPolicyProfile();
        profile.setId(id);
        profile.setPriority(priority);
        fillEntity(profile);
        return profile;
    }

    // Copies the editable settings onto the given entity and overwrites whatever it held. The
    // name, defaultProfile and deprecated flags are not written.
    public void fillEntity(UserPasswordPolicyProfile profile){
        profile.setChangePasswordTime(changePasswordTime);
        profile.setMaxPasswordLength(maxPasswordLength);
        profile.setMinPasswordLength(minPasswordLength);
        profile.setProfileKey(profileKey);
        profile.setRequireNumbers(requireNumbers);
        profile.setRequireSpecialCharacters(requireSpecialCharacters);
        profile.setRequireVariableLetterSize(requireVariableLetterSize);
        profile.setBlockAfterLoginAttempts(blockAfterLoginAttempts);
        profile.setUnblockAfter(unblockAfter);
        profile.setNumberOfRememberedBackPasswords(numberOfRememberedBackPasswords);
        profile.setSendUnblockingEmail(sendUnblockingEmail);
        profile.setForcePassChange(forcePassChange);
        profile.setAllowUniversalPasswordLogin(allowUniversalPasswordLogin);
        profile.setCheckPasswordAgainstDictionary(checkPasswordAgainstDictionary);
        profile.setRequireMFA(requireMFA);
    }

    // A LinkedHashMap keeps insertion order, so the audit entry always lists settings in this
    // fixed order. Values go in raw, so a null setting stays null here.
    public Map<String, Object> getAuditParams(){
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("profileKey", profileKey);
        params.put("changePasswordTime", changePasswordTime);
        params.put("minPasswordLength", minPasswordLength);
        params.put("maxPasswordLength", maxPasswordLength);
        params.put("requireVariableLetterSize", requireVariableLetterSize);
        params.put("requireNumbers", requireNumbers);
        params.put("requireSpecialCharacters", requireSpecialCharacters);
        params.put("numberOfRememberedBackPasswords", numberOfRememberedBackPasswords);
        params.put("blockAfterLoginAttempts", blockAfterLoginAttempts);
        params.put("unblockAfter", unblockAfter);
        params.put("sendUnblockingEmail", sendUnblockingEmail);
        params.put("forcePassChange", forcePassChange);
        params.put("allowUniversalPasswordLogin", allowUniversalPasswordLogin);
        params.put("checkPasswordAgainstDictionary", checkPasswordAgainstDictionary);
        params.put("requireMFA", requireMFA);
        return params;
    }

    // The entity holds the old values and this object holds the new ones, so call this before
    // fillEntity is applied to the same entity; otherwise each pair shows identical sides. For
    // example, a minimum length changed from 8 to 12 gives "8 > 12", and requireNumbers going from
    // true to false gives "true;false". profileKey is recorded as its current value only.
    public Map<String, Object> getChangedAuditParams(UserPasswordPolicyProfile profile){
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("profileKey", profileKey);
        params.put("changePasswordTime", buildAuditValueChange(profile.getChangePasswordTime(), changePasswordTime));
        params.put("minPasswordLength", buildAuditValueChange(profile.getMinPasswordLength(), minPasswordLength));
        params.put("maxPasswordLength", buildAuditValueChange(profile.getMaxPasswordLength(), maxPasswordLength));
        params.put("requireVariableLetterSize", buildAuditBooleanValueChange(profile.getRequireVariableLetterSize(), requireVariableLetterSize));
        params.put("requireNumbers", buildAuditBooleanValueChange(profile.getRequireNumbers(), requireNumbers));
        params.put("requireSpecialCharacters", buildAuditBooleanValueChange(profile.getRequireSpecialCharacters(), requireSpecialCharacters));
        params.put("numberOfRememberedBackPasswords", buildAuditValueChange(profile.getNumberOfRememberedBackPasswords(), numberOfRememberedBackPasswords));
        params.put("blockAfterLoginAttempts", buildAuditValueChange(profile.getBlockAfterLoginAttempts(), blockAfterLoginAttempts));
        params.put("unblockAfter", buildAuditValueChange(profile.getUnblockAfter(), unblockAfter));
        params.put("sendUnblockingEmail", buildAuditBooleanValueChange(profile.getSendUnblockingEmail(), sendUnblockingEmail));
        params.put("forcePassChange", buildAuditBooleanValueChange(profile.getForcePassChange(), forcePassChange));
        params.put("allowUniversalPasswordLogin", buildAuditBooleanValueChange(profile.getAllowUniversalPasswordLogin(), allowUniversalPasswordLogin));
        params.put("checkPasswordAgainstDictionary", buildAuditBooleanValueChange(profile.isCheckPasswordAgainstDictionary(), checkPasswordAgainstDictionary));
        params.put("requireMFA", buildAuditBooleanValueChange(profile.isRequireMFA(), requireMFA));
        return params;
    }

    // A null on either side becomes an empty string, so a value first set to 5 is recorded as " >
    // 5".
    private String buildAuditValueChange(Object oldValue, Object newValue) {
        return ensureValueNotNull(oldValue) + " > " + ensureValueNotNull(newValue);
    }

    private Object ensureValueNotNull(Object value) {
        return value != null ? value : "";
    }

    // Unlike numeric values, a null Boolean is not replaced and concatenates as the text "null",
    // so an unset flag becoming true reads "null;true".
    private String buildAuditBooleanValueChange(Boolean oldValue, Boolean newValue) {
        return oldValue + ";" + newValue;
    }

    // A profile flagged as default sorts before a non-default one whatever their priorities, so a
    // default with priority 5 still precedes a non-default with priority 1. When both share the
    // same flag, the lower priority number comes first, and equal priorities compare as 0.
    @Override
    public int compareTo(@NotNull PasswordPolicyProfile compareWith) {
        if(defaultProfile && !compareWith.defaultProfile) {
            return -1;
        } else if (!defaultProfile && compareWith.defaultProfile){
            return 1;
        } else {
            return Long.compare(priority, compareWith.priority);
        }
    }
}
