package com.valdador.pwfl.archive;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.hibernate.annotations.Type;

import com.valdador.pwfl.workflow.activity.ActivityDocument;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A file of the archive (row of pm_files): the stored file (path + systemFileName) with its
 * original name, document class and version record.
 */
@Entity
@Table(name = "pm_files")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_files_id_seq", sequenceName = "pm_files_id_seq", allocationSize = 1)
public class WfFile implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_files_id_seq")
	@Column(name = "id")
	private Long id;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "file_date")
	private Date fileDate;

	@Column(name = "uploader")
	private String uploader;

	@Column(name = "description", length = 4000)
	private String description;

	@Column(name = "file_size")
	private long size;

	/**
	 * Name of the file as uploaded.
	 */
	@Column(name = "org_name")
	private String fileName;

	/**
	 * Name of the file on disk, in the directory path.
	 */
	@Column(name = "system_file_name")
	private String systemFileName;

	/**
	 * Directory of the file on disk, ending with the separator.
	 */
	@Column(name = "path", length = 4000)
	private String path;

	@Type(type = "uuid-char")
	@Column(name = "guid", length = 36)
	private UUID guid;

	@Column(name = "compressed")
	private boolean compressed;

	@Column(name = "encrypted")
	private boolean encrypted;

	@Column(name = "cipher_key", length = 4000)
	private String cipherKey;

	@Column(name = "cipher_iv", length = 4000)
	private String cipherIV;

	@Column(name = "cipher_algorithm")
	private String cipherAlgorithm;

	@Column(name = "google_drive_file_id")
	private String googleDriveFileId;

	@Column(name = "one_drive_item_id")
	private String oneDriveItemId;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "docclassid")
	private DocumentClass documentClass;

	@OneToOne(mappedBy = "file", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private WfFileVersion version;

	@OneToMany(mappedBy = "file", fetch = FetchType.LAZY)
	private Set<ActivityDocument> activityDocuments = new HashSet<>();

	/**
	 * Path of the stored file: directory path and system file name.
	 */
	public String getFullPath() {
		return (path != null ? path : "") + systemFileName;
	}
}
