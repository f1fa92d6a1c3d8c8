/*
 * Maps one index of a link, holding its position, declared type and allowed values, plus transient
 * translated texts that are filled per request and never stored.
 */
package com.valdador.pwfl.archive;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An index of a link (row of pm_link_indexes); type holds the name of the IndexType of the
 * document class indexes it may be joined to, values the choices of a LIST index.
 */
@Entity
@Table(name = "pm_link_indexes")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_link_indexes_id_seq", sequenceName = "pm_link_indexes_id_seq", allocationSize = 1)
public class LinkIndex implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_link_indexes_id_seq")
	@Column(name = "id")
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "linkid")
	private Link link;

	@Column(name = "name")
	private String name;

	@Column(name = "description", length = 4000)
	private String description;

	/**
	 * Compared with DocumentClassIndex.getType().toString() when connections are built, so it must
	 * hold the IndexType constant name exactly; changing it through updateLinkIndex deletes every
	 * connection of this index.
	 */
	@Column(name = "type")
	private String type;

	@Column(name = "index_values", length = 4000)
	private String values;

	/**
	 * Sort key within the link: addLinkIndex replaces null or 0 with the next order after the
	 * current highest, and moveUpDocumentLinkIndex swaps it with the nearest lower value.
	 */
	@Column(name = "index_order")
	private Long order;

	@OneToMany(mappedBy = "linkIndex", fetch = FetchType.LAZY)
	private Set<LinkConnection> connections = new HashSet<>();

	/**
	 * Not mapped to a column; getLinkIndicesForLink sets it from the translation cache.
	 */
	@Transient
	private String translatedName;

	@Transient
	private String translatedDescription;
}
