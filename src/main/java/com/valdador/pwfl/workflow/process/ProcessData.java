package com.valdador.pwfl.workflow.process;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A setting of a process type (processTypeName = process definition id) or of one of its tasks
 * (taskTypeName = activity definition id; empty for the process itself): the value of the field
 * processFieldName, e.g. "processDashboard".
 */
@Entity
@Table(name = "pm_process_data")
@SequenceGenerator(name = "pm_process_data_id_seq", sequenceName = "pm_process_data_id_seq", allocationSize = 1)
@Getter
@Setter
@NoArgsConstructor
public class ProcessData {

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_process_data_id_seq")
	@Column(name = "id")
	private Long id;

	@Column(name = "processtypename", nullable = false)
	private String processTypeName;

	@Column(name = "tasktypename")
	private String taskTypeName;

	@Column(name = "processfieldname", nullable = false)
	private String processFieldName;

	@Column(name = "processfieldvalue", length = 4000)
	private String processFieldValue;

	/**
	 * Translations of the value (e.g. of a process abbreviation) into other languages.
	 */
	@OneToMany(mappedBy = "translatedEntity")
	private List<ProcessDataTranslation> translations;

	public ProcessData(String processTypeName, String taskTypeName, String processFieldName, String processFieldValue) {
		this.processTypeName = processTypeName;
		this.taskTypeName = taskTypeName;
		this.processFieldName = processFieldName;
		this.processFieldValue = processFieldValue;
	}
}
