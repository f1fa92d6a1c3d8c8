/*
 * Flattens Substitution entities into read-only display rows holding the user names and full names
 * of both parties, the role's participant id and the dates as text, with nulls wherever the entity
 * lacks a part.
 */
package com.valdador.pwfl.administration.substitution;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A substitution as listed to the user: who substitutes whom, in which process and role, and
 * when (yyyy-MM-dd HH:mm; no finish date for an open-ended one).
 */
@Getter
public class SubstitutionDto {

    /**
     * Joda formatters are immutable and thread-safe, so one shared instance serves every row; HH
     * is the 24-hour clock, so a 2:30 pm start prints as 14:30.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

    private final Long id;
    private final String processDefId;
    private final String roleId;
    private final String substitutedUserName;
    private final String substitutedFullName;
    private final String substituteUserName;
    private final String substituteFullName;
    private final String startDate;
    private final String finishDate;

    public SubstitutionDto(Substitution substitution) {
        this.id = substitution.getId();
        this.processDefId = substitution.getProcessDefId();
        // Each association is checked for null first, so a substitution without a role or a user
        // yields null fields instead of throwing.
        this.roleId = substitution.getRole() != null ? substitution.getRole().getRoleId() : null;
        this.substitutedUserName = substitution.getSubstituted() != null ? substitution.getSubstituted().getUserName() : null;
        this.substitutedFullName = substitution.getSubstituted() != null ? substitution.getSubstituted().getFullName() : null;
        this.substituteUserName = substitution.getSubstitute() != null ? substitution.getSubstitute().getUserName() : null;
        this.substituteFullName = substitution.getSubstitute() != null ? substitution.getSubstitute().getFullName() : null;
        // Printed in the JVM's default time zone, because the getters build LocalDateTime from the
        // stored milliseconds.
        this.startDate = substitution.getStartDate() != null ? DATE_FORMAT.print(substitution.getStartDate()) : null;
        this.finishDate = substitution.getFinishDate() != null ? DATE_FORMAT.print(substitution.getFinishDate()) : null;
    }

    /**
     * Keeps the list order; a null list throws.
     */
    public static List<SubstitutionDto> build(List<Substitution> substitutions) {
        return substitutions.stream().map(SubstitutionDto::new).collect(Collectors.toList());
    }
}
