/*
 * Maps one translation row. The four-part key (package, process definition, activity definition,
 * language) is the embedded id, and the same columns are mapped again as plain read-only fields.
 */
package com.valdador.pwfl.workflow.activity;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Name and description of an activity definition in one language (pm_activity_translation). The
 * key columns are also readable as plain properties.
 */
@Entity
@Table(name = "pm_activity_translation")
@Getter
@Setter
public class ActivityTranslationTable {

	@EmbeddedId
	private ActivityTranslationId id;

	/**
	 * Not insertable or updatable, so new keys must be set on id; values put here are never
	 * written.
	 */
	@Column(name = "packageid", insertable = false, updatable = false)
	private String packageId;

	@Column(name = "processdefid", insertable = false, updatable = false)
	private String processDefId;

	@Column(name = "activitydefid", insertable = false, updatable = false)
	private String activityDefId;

	@Column(name = "language", insertable = false, updatable = false)
	private String language;

	@Column(name = "name")
	private String name;

	@Column(name = "description")
	private String description;

	/**
	 * Lombok equality over all four parts lets two ids with the same values match as one key.
	 */
	@Embeddable
	@Getter
	@Setter
	@EqualsAndHashCode
	public static class ActivityTranslationId implements Serializable {

		/**
		 * JPA requires an embedded id class to be Serializable.
		 */
		private static final long serialVersionUID = 1L;

		@Column(name = "packageid")
		private String packageId;

		@Column(name = "processdefid")
		private String processDefId;

		@Column(name = "activitydefid")
		private String activityDefId;

		@Column(name = "language")
		private String language;
	}
}
