/*
 * JPA entity linking a document class, through the docclassid column, to a name template string.
 * Lombok generates the accessors, a builder, and no-arg and all-args constructors.
 */
package com.valdador.pwfl.archive;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Template of the names under which the files of a document class are stored, one per class
 * (row of pm_file_name_templates).
 */
@Entity
@Table(name = "pm_file_name_templates")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@SequenceGenerator(name = "pm_file_name_templates_id_seq", sequenceName = "pm_file_name_templates_id_seq", allocationSize = 1)
public class FileNameTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The allocationSize of 1 makes each insert take the next sequence value, so ids follow the
	 * sequence one by one.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_file_name_templates_id_seq")
	@Column(name = "id")
	private Long id;

	/**
	 * Lazy fetch loads the document class only on first access, which needs an open persistence
	 * session.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "docclassid")
	private DocumentClass documentClass;

	/**
	 * The column allows templates of up to 4000 characters.
	 */
	@Column(name = "template", length = 4000)
	private String template;
}
