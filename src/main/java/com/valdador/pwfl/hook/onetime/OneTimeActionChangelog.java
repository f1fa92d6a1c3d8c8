/*
 * JPA entity holding one row per one-time action, keyed by a string id of up to 100 characters,
 * with its project, execution time, outcome and a message of up to 4000 characters.
 */
package com.valdador.pwfl.hook.onetime;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity(name = "ota_changelog")
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class OneTimeActionChangelog {

    @Id
    @Column(length = 100)
    private String id;

    @Column(length = 100)
    private String project;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "execution_date")
    private Date executionDate;

    /**
     * Stored by enum name, so renaming an ExecutionResult constant leaves existing rows
     * unreadable.
     */
    @Column(name = "execution_result", length = 20)
    @Enumerated(EnumType.STRING)
    private ExecutionResult executionResult;

    @Column(length = 4000)
    private String message;

    /**
     * True only for NOT_EXECUTED; a null outcome, EXECUTED or SKIPPED all give false.
     */
    public boolean shouldExecute() {
        return executionResult == ExecutionResult.NOT_EXECUTED;
    }
}
