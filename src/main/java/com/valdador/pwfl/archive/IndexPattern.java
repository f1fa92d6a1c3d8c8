/*
 * Persists one value replacement rule for a document class index as a JPA entity; Lombok generates
 * the accessors, the builder and both constructors, and the id comes from a database sequence.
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
 * A replacement applied to values of a document class index: pattern is replaced by replacement,
 * as a regular expression when isRegex (row of pm_docclass_index_patterns).
 */
@Entity
@Table(name = "pm_docclass_index_patterns")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@SequenceGenerator(name = "pm_docclass_index_patterns_id_seq", sequenceName = "pm_docclass_index_patterns_id_seq", allocationSize = 1)
public class IndexPattern implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Sequence allocation size 1 means each new row asks the sequence for its next value, so ids
	 * stay in step with the database sequence.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_docclass_index_patterns_id_seq")
	@Column(name = "id")
	private Long id;

	/**
	 * Loaded lazily, so the owning index is only fetched when accessed, which needs an open
	 * session.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "indexid")
	private DocumentClassIndex index;

	@Column(name = "pattern", length = 4000)
	private String pattern;

	@Column(name = "replacement", length = 4000)
	private String replacement;

	@Column(name = "is_regex")
	private Boolean isRegex;
}
