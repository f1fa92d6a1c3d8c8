/*
 * Maps one row of pm_comments: a comment on a process, linked to the process and the activity it
 * was added in, with the time it was added in milliseconds.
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
 * Komentarz do procesu dodany w zadaniu (wiersz pm_comments).
 */
@Entity
@Table(name = "pm_comments")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_comments_id_seq", sequenceName = "pm_comments_id_seq")
public class CommentsTable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * With GenerationType.AUTO the persistence provider uses the named generator declared on the
	 * class, so new rows take their ids from the sequence pm_comments_id_seq.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_comments_id_seq")
	private Long id;

	@Column(name = "processid")
	private String processId;

	@Column(name = "activityid")
	private String activityId;

	/** czas dodania komentarza (ms) */
	@Column(name = "timestamp")
	private Long timestamp;
}
