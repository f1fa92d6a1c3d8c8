/*
 * Maps one row of pm_document_templates, which links a document template by name to the process
 * definition whose id is stored in processId.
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
 * Szablon dokumentu przypisany do definicji procesu.
 */
@Entity
@Table(name = "pm_document_templates")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_document_templates_id_seq", sequenceName = "pm_document_templates_id_seq")
public class DocumentTemplateTable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The named generator refers to the sequence pm_document_templates_id_seq declared on the
	 * class, so saving a new entity draws its id from that sequence and the id need not be set
	 * beforehand.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_document_templates_id_seq")
	private Long id;

	/** nazwa szablonu */
	@Column(name = "template_name")
	private String templateName;

	/** id definicji procesu */
	@Column(name = "process_id")
	private String processId;
}
