package com.valdador.pwfl.workflow.activity;

import java.io.Serializable;
import java.util.Date;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.workflow.process.ProcessEntity;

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
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A file version attached to a process, or to an activity of it (row of pm_activity_document,
 * the table ActivityDocumentDo inserts into). activity is null for a document of the process.
 */
@Entity
@Table(name = "pm_activity_document")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_activity_document_id_seq", sequenceName = "pm_activity_document_id_seq", allocationSize = 1)
public class ActivityDocument implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_activity_document_id_seq")
	@Column(name = "id")
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fileid")
	private WfFile file;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "version")
	private WfFileVersion version;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process")
	private ProcessEntity process;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "activity")
	private ActivityEntity activity;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "userid")
	private User user;

	/**
	 * The user column as a number (bulk updates of the owner), read-only here: the user
	 * association writes it.
	 */
	@Column(name = "userid", insertable = false, updatable = false)
	private Long userid;

	@Column(name = "addedhere")
	private boolean addedHere;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "date")
	private Date date;
}
