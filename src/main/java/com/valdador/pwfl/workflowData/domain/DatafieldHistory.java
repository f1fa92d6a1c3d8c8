/*
 * JPA entity for table pm_idxhistory, with one row per change to a process variable. A row records
 * the package, the process definition, the variable, its class, the renamed column and its class,
 * the change kind, and the time. Ids come from the pm_idxhistory_seq sequence. create() builds a
 * row and stamps it with the current time.
 */
package com.valdador.pwfl.workflowData.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Entity
@NoArgsConstructor
@Table(name = "pm_idxhistory")
@SequenceGenerator(name = "pm_idxhistory_seq", sequenceName = "pm_idxhistory_seq")
public class DatafieldHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_idxhistory_seq")
    private Long id;

    private String packageId;

    private String processDefId;

    @Column(nullable = false)
    private String variableId;

    @Column(nullable = true)
    private String variableClass;

    @Column(nullable = true)
    private String renamedColumn;

    @Column(nullable = true)
    private String renamedColumnClass;

    /**
     * create() always fills this field; an instance made only with the no-arg constructor leaves
     * it null.
     */
    @Column(nullable = false)
    private Date changeDate;

    /**
     * Stored as the constant's name, so reordering ChangeType leaves stored rows valid, but
     * renaming a constant does not.
     */
    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private ChangeType changeType;

    /**
     * Lombok's builder calls this method, so changeDate is not a builder property and is always
     * the current time. The parameters list renamedColumn before variableClass, so positional
     * callers must keep that order.
     */
    @Builder
    public static DatafieldHistory create(ChangeType changeType, String packageId, String processDefId, String variableId, String renamedColumn, String variableClass, String renamedColumnClass) {
        DatafieldHistory entity = new DatafieldHistory();
        entity.setChangeDate(new Date());
        entity.setChangeType(changeType);
        entity.setPackageId(packageId);
        entity.setProcessDefId(processDefId);
        entity.setVariableId(variableId);
        entity.setVariableClass(variableClass);
        entity.setRenamedColumn(renamedColumn);
        entity.setRenamedColumnClass(renamedColumnClass);
        return entity;
    }
}
