package com.valdador.pwfl.archive;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * How the conditions (DocumentProtection) of one user or group on one document class are joined:
 * "AND" or "OR" (row of pm_docclass_protections).
 */
@Entity
@Table(name = "pm_docclass_protections")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentClassProtection implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_LOGICAL_CONNECTION = "AND";

	@EmbeddedId
	private DocumentClassProtectionPk pk;

	@Column(name = "logical_connection")
	private String logicalConnection;
}
