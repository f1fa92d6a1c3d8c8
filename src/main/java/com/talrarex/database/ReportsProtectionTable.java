/*
 * Maps one row of pm_reports_protection, which shares the report identified by reportId with the
 * user shareUserId. The query for a user's public reports matches shareUserId and collects the
 * reportId values. Both columns are declared not null.
 */
package com.talrarex.database;

import java.io.Serializable;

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
 * Udostepnienie raportu (ReportsTable) uzytkownikowi shareUserId (wiersz pm_reports_protection).
 */
@Entity
@Table(name = "pm_reports_protection")
@SequenceGenerator(name = "pm_reports_protection_id_seq", sequenceName = "pm_reports_protection_id_seq", allocationSize = 1)
@Getter
@Setter
@NoArgsConstructor
public class ReportsProtectionTable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Because allocationSize is 1, each new row takes the next value of
	 * pm_reports_protection_id_seq directly, with no block of ids reserved in advance.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_reports_protection_id_seq")
	@Column(name = "id")
	private Long id;

	@Column(name = "reportid", nullable = false)
	private Long reportId;

	@Column(name = "shareuserid", nullable = false)
	private String shareUserId;
}
