/*
 * Maps per-language names and descriptions of processes under a composite key of process id and
 * language. The nested ProcessTranslationId repeats both key fields with matching names and types,
 * as the IdClass mapping requires. Lombok gives it the equals and hashCode the persistence
 * provider uses to compare keys.
 */
package com.valdador.pwfl.workflow.process;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Name and description of a process in one language (pm_process_translation); the process and
 * the language together are the key.
 */
@Entity
@Table(name = "pm_process_translation")
@IdClass(ProcessTranslationTable.ProcessTranslationId.class)
@Getter
@Setter
public class ProcessTranslationTable {

	@Id
	@Column(name = "processid")
	private String processId;

	@Id
	@Column(name = "language")
	private String language;

	@Column(name = "name")
	private String name;

	@Column(name = "description")
	private String description;

	/**
	 * Must stay Serializable with a no-argument constructor. Renaming a key field here or in the
	 * entity breaks the IdClass match.
	 */
	@Getter
	@Setter
	@EqualsAndHashCode
	public static class ProcessTranslationId implements Serializable {

		private static final long serialVersionUID = 1L;

		private String processId;
		private String language;
	}
}
