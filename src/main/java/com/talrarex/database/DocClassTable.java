package com.talrarex.database;

import java.io.Serializable;
import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Klasa dokumentow archiwum (wiersz pm_docclasses), widok uzywany przez starsze klasy.
 */
@Entity
@Table(name = "pm_docclasses")
@Getter
@Setter
@NoArgsConstructor
public class DocClassTable implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "id")
	private Long id;

	/** kolejnosc klasy na listach */
	@Column(name = "docclassorderid")
	private Long docClassOrderId;

	/** katalog indeksu pelnotekstowego klasy */
	@Column(name = "docclassindexpath")
	private String docClassIndexPath;

	/** data waznosci nadawana nowym dokumentom klasy */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "expiration_date")
	private Date expirationTime;
}
