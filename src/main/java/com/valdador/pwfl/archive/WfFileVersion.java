package com.valdador.pwfl.archive;

import java.io.Serializable;
import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Version record of an archive file (row of pm_file_versions): all versions of one document
 * share newestFile; parentFile is the version the file replaced.
 */
@Entity
@Table(name = "pm_file_versions")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_file_versions_id_seq", sequenceName = "pm_file_versions_id_seq", allocationSize = 1)
public class WfFileVersion implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * States of a version, stored by name in the state column.
	 */
	public enum State {
		/** checked out for editing */
		STATE_EDIT,
		/** ready to read */
		STATE_READY
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_file_versions_id_seq")
	@Column(name = "id")
	private Long id;

	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fileid")
	private WfFile file;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "parent_fileid")
	private WfFile parentFile;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "newest_fileid")
	private WfFile newestFile;

	@Column(name = "version")
	private Integer version;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "checkout_date")
	private Date checkOutDate;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "checkin_date")
	private Date checkInDate;

	@Column(name = "checkout_user")
	private String checkOutUserName;

	@Column(name = "state")
	private String state;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "replace_date")
	private Date replaceDate;

	@Column(name = "file_comment", length = 4000)
	private String comment;

	/**
	 * First version of a new file: version 1, ready, the file is its own newest version.
	 */
	public WfFileVersion(WfFile file, String userName) {
		this.file = file;
		this.newestFile = file;
		this.version = 1;
		this.state = State.STATE_READY.toString();
		this.checkInDate = new Date();
	}
}
