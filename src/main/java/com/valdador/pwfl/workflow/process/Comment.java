package com.valdador.pwfl.workflow.process;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A comment on a process added by a user in one of its activities (row of pm_comments, the table
 * com.talrarex.database.CommentsTable also reads).
 */
@Entity
@Table(name = "pm_comments")
@SequenceGenerator(name = "pm_comments_id_seq", sequenceName = "pm_comments_id_seq")
@Getter
@Setter
public class Comment {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_comments_id_seq")
	private Long id;

	@Column(name = "processid")
	private String processId;

	@Column(name = "processdefid")
	private String processDefId;

	@Column(name = "activityid")
	private String activityId;

	@Column(name = "activitydefid")
	private String activityDefId;

	@Column(name = "userid")
	private String userId;

	@Column(name = "comment")
	private String comment;

	@Column(name = "commentdate")
	private Date commentDate;
}
