/*
 * Persists whether a summary was produced for one process of a modal task, with an optional
 * document id. The unique constraint allows at most one row per task and process pair, so a second
 * insert for the same pair fails. Ids come from the pm_summary_result_seq sequence.
 */
package com.valdador.pwfl.workflow.summary.result;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_summary_result", uniqueConstraints = @UniqueConstraint(columnNames = {"taskid", "processid"}))
@SequenceGenerator(name = "pm_summary_result_seq", sequenceName = "pm_summary_result_seq")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class SummaryResultEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_summary_result_seq")
    private Long id;

    // The DAO's criteria and HQL refer to the property names taskId and processId, not to these
    // column names.
    @Column(name = "taskid", nullable = false)
    private Long taskId;

    @Column(name = "processid", nullable = false)
    private String processId;

    @Column(nullable = false)
    private Boolean success;

    // Nullable, unlike the other three mapped columns.
    @Column(name = "documentid")
    private Long documentId;

}
