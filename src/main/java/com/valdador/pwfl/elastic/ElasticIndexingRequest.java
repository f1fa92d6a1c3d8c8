/*
 * JPA entity, one row per request in pm_elastic_indexing_req, naming a process and activity to
 * index or delete, with timestamps, queue visibility, an error flag and a priority. Lombok
 * supplies accessors, a builder, all-args and no-args constructors, and toString.
 */
package com.valdador.pwfl.elastic;

import com.valdador.pwfl.workflow.indexer.ElasticIndexingPriority;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "pm_elastic_indexing_req")
@AllArgsConstructor
@NoArgsConstructor(force = true)
@Builder
@ToString
public class ElasticIndexingRequest {
	/**
	 * The sequence name also serves as the generator name, so the AUTO strategy draws ids from
	 * this database sequence.
	 */
	private static final String SEQ = "pm_elastic_missing_docs_id_seq";

	@Getter
	@Setter
	@Id
	@Column(nullable = false)
	@GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ)
	@SequenceGenerator(name = SEQ, sequenceName = SEQ)
	private Long id;

	@Getter
	@Setter
	@Column
	private String processId;

	@Getter
	@Setter
	@Column
	private String activityId;

	@Getter
	@Setter
	@Column
	private boolean toDelete;

	/**
	 * Builder.Default keeps this initializer for builder-made objects, stamping creation time;
	 * indexedAt below has none and stays null until set.
	 */
	@Getter
	@Setter
	@Column
	@Temporal(TemporalType.TIMESTAMP)
	@Builder.Default
	private Date addedAt = new Date();

	@Getter
	@Setter
	@Column
	@Temporal(TemporalType.TIMESTAMP)
	private Date indexedAt;

	@Getter
	@Setter
	@Column
	private boolean visibleToQueue;

	@Getter
	@Setter
	@Column
	@Builder.Default
	private boolean markedAsError = false;

	@Getter
	@Setter
	@Column
	@Builder.Default
	private Integer priority = ElasticIndexingPriority.NORMAL.getPriority();
}
