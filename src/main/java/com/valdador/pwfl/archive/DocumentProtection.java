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
 * A condition that limits the documents of a document class a user or group may read (row of
 * pm_doc_protections). conditionType is the value of a DocumentAuthorizationConditionType;
 * condition its text (SQL of a COMPAREVALUES condition, may hold &lt;USERNAME&gt;).
 */
@Entity
@Table(name = "pm_doc_protections")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@SequenceGenerator(name = "pm_doc_protections_id_seq", sequenceName = "pm_doc_protections_id_seq", allocationSize = 1)
public class DocumentProtection implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_doc_protections_id_seq")
	@Column(name = "id")
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "docclassid")
	private DocumentClass documentClass;

	@Column(name = "userid")
	private String userId;

	@Column(name = "isgroup")
	private Boolean isGroup;

	@Column(name = "condition_type")
	private String conditionType;

	@Column(name = "condition", length = 4000)
	private String condition;

	@Column(name = "protector")
	private String protector;
}
