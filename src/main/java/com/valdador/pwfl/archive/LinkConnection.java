/*
 * Records that one link index corresponds to one document class index of a given document class;
 * the association methods of LinkServiceImpl check that both indexes belong to that link and class
 * and share a type before saving.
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
 * Joins an index of a link to an index of a document class (row of pm_link_connections).
 */
@Entity
@Table(name = "pm_link_connections")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@SequenceGenerator(name = "pm_link_connections_id_seq", sequenceName = "pm_link_connections_id_seq", allocationSize = 1)
public class LinkConnection implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_link_connections_id_seq")
	@Column(name = "id")
	private Long id;

	/**
	 * All four references load lazily, so reading them outside a session needs them fetched first,
	 * for example through the joins arguments of the service queries.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "linkid")
	private Link link;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "linkindexid")
	private LinkIndex linkIndex;

	/**
	 * Kept beside the index although the index has its own class, because connections between a
	 * link and a class are queried by this column.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "docclassid")
	private DocumentClass documentClass;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "docclassindexid")
	private DocumentClassIndex documentClassIndex;
}
