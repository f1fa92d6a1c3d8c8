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
 * Raport uzytkownika (wiersz pm_reports): raport na widoku wyszukiwania (reportType "view") albo
 * raport Jasper z pliku definicji (reportType "jasper"). Wlasciciel to userName; innym uzytkownikom
 * raport udostepnia ReportsProtectionTable.
 */
@Entity
@Table(name = "pm_reports")
@SequenceGenerator(name = "pm_reports_id_seq", sequenceName = "pm_reports_id_seq", allocationSize = 1)
@Getter
@Setter
@NoArgsConstructor
public class ReportsTable implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_reports_id_seq")
	@Column(name = "id")
	private Long id;

	@Column(name = "reportname", nullable = false)
	private String reportName;

	@Column(name = "reportdescr", length = 4000)
	private String reportDescr;

	@Column(name = "username", nullable = false)
	private String userName;

	@Column(name = "reporttype")
	private String reportType;

	/** plik definicji raportu Jasper */
	@Column(name = "reportdefinitionpath", length = 4000)
	private String reportDefinitionPath;

	/** widok wyszukiwania, na ktorym oparty jest raport */
	@Column(name = "viewid")
	private Long viewId;
}
