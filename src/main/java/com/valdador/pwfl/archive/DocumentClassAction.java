package com.valdador.pwfl.archive;

import java.io.Serializable;

import com.talrarex.util.documents.handlers.DocumentHandlerTypes;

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
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An action of a document class (row of pm_docclass_actions): on the event named by source the
 * handler of the given type runs with value (e.g. process definition id) and value2 (index
 * mapping).
 */
@Entity
@Table(name = "pm_docclass_actions")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_docclass_actions_id_seq", sequenceName = "pm_docclass_actions_id_seq")
public class DocumentClassAction implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_docclass_actions_id_seq")
	private Long id;

	@Column(name = "actionname")
	private String name;

	@Column(name = "actiontype")
	private String type;

	@Column(name = "actionvalue")
	private String value;

	@Column(name = "actionvalue2", length = 4000)
	private String value2;

	@Column(name = "source")
	private String source;

	@Column(name = "invoke_for_new_version")
	private Boolean invokeForNewVersion;

	@Column(name = "include_closed")
	private Boolean includeClosed;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "docclassid")
	private DocumentClass documentClass;

	/**
	 * The handler type named by the type column.
	 */
	@Transient
	public DocumentHandlerTypes getHandlerType() {
		return DocumentHandlerTypes.valueOf(type);
	}
}
