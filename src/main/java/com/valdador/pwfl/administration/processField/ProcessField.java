package com.valdador.pwfl.administration.processField;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A process variable shown as a field of the processes of a definition (no activity) or of one
 * activity, at a position.
 */
@Entity
@Table(name = "pm_processfields")
@SequenceGenerator(name = "pm_processfields_id_seq", sequenceName = "pm_processfields_id_seq")
@Getter
@Setter
@NoArgsConstructor
public class ProcessField {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_processfields_id_seq")
    private Long id;

    @Column(name = "processdefid", nullable = false)
    private String processDefId;

    @Column(name = "activitydefid")
    private String activityDefId;

    @Column(name = "variableid", nullable = false)
    private String variableId;

    @Column(name = "position")
    private Integer position;
}
