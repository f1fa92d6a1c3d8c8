/*
 * Maps a pm_docclass_indexes row to a JPA entity that belongs to one document class and owns its
 * list of IndexPattern rows. Lombok adds a builder and an all-arguments constructor besides the
 * no-argument one JPA needs.
 */
package com.valdador.pwfl.archive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An index (metadata field) of a document class (row of pm_docclass_indexes); its values are
 * kept in the column idx000&lt;id&gt; of the class's table pm_idx000&lt;class id&gt;. values holds
 * the choices of a LIST index.
 */
@Entity
@Table(name = "pm_docclass_indexes")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@SequenceGenerator(name = "pm_docclass_indexes_id_seq", sequenceName = "pm_docclass_indexes_id_seq", allocationSize = 1)
public class DocumentClassIndex implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Ids come from pm_docclass_indexes_id_seq one value per insert (allocationSize 1).
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_docclass_indexes_id_seq")
	@Column(name = "id")
	private Long id;

	/**
	 * Owning side of DocumentClass.indexes: the docclassid column is written from this field.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "docclassid")
	private DocumentClass documentClass;

	@Column(name = "indexname")
	private String name;

	@Column(name = "indexdescription")
	private String description;

	/**
	 * Stored by constant name, so renaming an IndexType constant makes existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "indextype")
	private IndexType type;

	/**
	 * Kept in a 4000-character column, so the whole list of choices must fit in it.
	 */
	@Column(name = "indexvalues", length = 4000)
	private String values;

	@Column(name = "indexorderid")
	private Long orderId;

	@OneToMany(mappedBy = "index", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	@Builder.Default
	private List<IndexPattern> patterns = new ArrayList<>();
}
