// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.repositorypersistence.data;

import java.math.BigDecimal;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** The serialized loaded package of a stored version (table xpdldata; the XPDL text itself is read by SQL). */
@Getter
@Setter
@Entity
@Table(name = "xpdldata")
public class XPDLData {

	@Id
	@Column(name = "objectid")
	private Long objectId;

	@Column(name = "xpdlclasscontent")
	private byte[] xpdlClassContent;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "xpdl")
	private XPDL xpdl;

	@Column(name = "cnt")
	private BigDecimal cnt;
}
