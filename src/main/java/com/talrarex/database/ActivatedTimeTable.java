/*
 * Maps one row of pm_activatedtime, which holds the time a task was accepted, in milliseconds,
 * keyed by activity id. The caller must set the id, because no generator is declared for it.
 */
package com.talrarex.database;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Czas przyjecia zadania (ms) - wiersz pm_activatedtime.
 */
@Entity
@Table(name = "pm_activatedtime")
@Getter
@Setter
@NoArgsConstructor
public class ActivatedTimeTable implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "activityid")
	private String activityId;

	@Column(name = "activatedtime")
	private Long activatedtime;
}
