/*
 * Persistent record, in the entity named pm_change_user_repl, that ties a process definition and
 * one of its variables to a UserInfoType. The two from factories build new instances from incoming
 * DTOs and leave id null. The id is then assigned from a sequence when the entity is persisted.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.domain;

import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.NewReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementDto;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity(name = "pm_change_user_repl")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Replacement {

    /**
     * One constant serves as both the generator name and the database sequence name, so the two
     * always match.
     */
    private static final String SEQ = "pm_change_user_repl_id_seq";

    @Id
    @GeneratedValue(generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    private Long id;

    @Column
    private String processDefId;

    @Column
    private String variableId;

    /**
     * The enum constant's name is stored, for example LOGIN, not its ordinal.
     */
    @Column
    @Enumerated(EnumType.STRING)
    private UserInfoType type;


    /**
     * valueOf needs an exact constant name such as FULLNAME: "fullname" throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static Replacement from(ReplacementDto dto) {
        return Replacement.builder()
                .processDefId(dto.getProcessDefId())
                .variableId(dto.getVariableId())
                .type(UserInfoType.valueOf(dto.getType()))
                .build();
    }

    public static Replacement from(NewReplacementDto dto) {
        return Replacement.builder()
                .processDefId(dto.getProcessDefId())
                .variableId(dto.getVariableId())
                .type(UserInfoType.valueOf(dto.getType()))
                .build();
    }
}
