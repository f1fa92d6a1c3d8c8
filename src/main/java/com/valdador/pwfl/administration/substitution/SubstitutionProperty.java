package com.valdador.pwfl.administration.substitution;

/**
 * Substitution properties the search filters on, by their criteria path (the role, substituted
 * and substitute aliases are created by the search).
 */
public enum SubstitutionProperty {

    PROCESSDEFID("processDefId"),
    ROLE_ID("role.roleId"),
    SUBSTITUTED_USERNAME("substituted.userName"),
    SUBSTITUTE_USERNAME("substitute.userName"),
    START_DATE("lStartDate"),
    FINISH_DATE("lFinishDate");

    private final String property;

    SubstitutionProperty(String property) {
        this.property = property;
    }

    public String getProperty() {
        return property;
    }
}
