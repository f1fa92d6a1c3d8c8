/*
 * JPA entity for one header field of a process definition, stored in pm_processheaderfields. It
 * offers a Lombok builder, a no-argument constructor and an all-arguments constructor. Each row
 * holds a process definition id, a field type and an optional position.
 */
package com.valdador.pwfl.administration.processHeaderField;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A header field shown for the processes of a definition, at a position.
 */
@Entity
@Table(name = "pm_processheaderfields")
@SequenceGenerator(name = "pm_processheaderfields_id_seq", sequenceName = "pm_processheaderfields_id_seq")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessHeaderField {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_processheaderfields_id_seq")
    private Long id;

    @Column(name = "processdefid", nullable = false)
    private String processDefId;

    /**
     * Stored by constant name, so renaming a ProcessHeaderFieldType constant breaks existing rows,
     * while reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type", nullable = false)
    private ProcessHeaderFieldType type;

    /**
     * Nullable in the mapping, so a header field may be saved without a position.
     */
    @Column(name = "position")
    private Integer position;
}
