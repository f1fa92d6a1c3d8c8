/*
 * Maps a pm_docclasses row to a JPA entity that ties a class to its directory and lazily lists its
 * indexes, actions and files, each of which owns the foreign key back to the class. Settings for
 * indexing, compression, encryption, file limits and the shown icon are plain columns. The
 * translated name and description are not stored. Besides the no-argument constructor JPA uses,
 * there is one that sets only the id.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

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
import jakarta.persistence.OrderBy;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document class of the archive (row of pm_docclasses); its documents' index values are kept
 * in pm_idx000&lt;id&gt;, its files in its directory. logicalConnection joins the read right
 * blocks of the users and groups ("OR" or "AND"); expiration/expirationType give the validity of
 * new documents; maxFileSize is in MB; allowed/blockedExtensions are comma separated.
 */
@Entity
@Table(name = "pm_docclasses")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_docclasses_id_seq", sequenceName = "pm_docclasses_id_seq", allocationSize = 1)
public class DocumentClass {

	/**
	 * Holds "OR"; logicalConnection is not set from it here, so a new instance keeps null there
	 * until code assigns it.
	 */
	public static final String DEFAULT_LOGICAL_CONNECTION = "OR";

	/**
	 * Ids come from pm_docclasses_id_seq one value per insert (allocationSize 1).
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_docclasses_id_seq")
	@Column(name = "id")
	private Long id;

	@Column(name = "docclassname")
	private String name;

	@Column(name = "description")
	private String description;

	@Column(name = "docclassorderid")
	private Long orderId;

	/**
	 * Owning side of Directory.docClasses: the dirid column is written from this field.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "dirid")
	private Directory directory;

	@Column(name = "docclassindexpath")
	private String indexPath;

	/**
	 * TIMESTAMP keeps both date and time of day.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "expiration_date")
	private Date expirationDate;

	@Column(name = "expiration")
	private Long expiration;

	@Column(name = "expiration_type")
	private String expirationType;

	@Column(name = "indexing")
	private boolean indexing;

	@Column(name = "compressing")
	private boolean compressing;

	@Column(name = "encoding")
	private boolean encoding;

	@Column(name = "cipher_algorithm")
	private String cipherAlgorithm;

	/**
	 * Stored by constant name, so renaming ECB or GCM makes existing rows unreadable; null when
	 * the column is empty.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "cipher_mode")
	private CipherMode cipherMode;

	@Column(name = "key_length")
	private Integer keyLength;

	@Column(name = "max_file_size")
	private Long maxFileSize;

	@Column(name = "allowed_extensions", length = 4000)
	private String allowedExtensions;

	@Column(name = "blocked_extensions", length = 4000)
	private String blockedExtensions;

	@Column(name = "show_by_link")
	private boolean showByLink;

	@Column(name = "logical_connection")
	private String logicalConnection;

	@Column(name = "fts_server_id")
	private String ftsServerId;

	/**
	 * The initializer gives a new instance DOCUMENT, and BLUE below; a loaded row's column value
	 * replaces it.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "icon_name")
	private DivanteIcon iconName = DivanteIcon.DOCUMENT;

	@Enumerated(EnumType.STRING)
	@Column(name = "icon_color")
	private DivanteColor iconColor = DivanteColor.BLUE;

	@OneToMany(mappedBy = "documentClass", fetch = FetchType.LAZY)
	@OrderBy("orderId")
	private Set<DocumentClassIndex> indexes = new LinkedHashSet<>();

	@OneToMany(mappedBy = "documentClass", fetch = FetchType.LAZY)
	private Set<DocumentClassAction> actions = new HashSet<>();

	@OneToMany(mappedBy = "documentClass", fetch = FetchType.LAZY)
	private Set<WfFile> files = new HashSet<>();

	/**
	 * Not mapped to a column, so it is null after loading until code fills it; the same holds for
	 * translatedDescription.
	 */
	@Transient
	private String translatedName;

	@Transient
	private String translatedDescription;

	/**
	 * The new instance carries only the id; every other field keeps its initializer or Java
	 * default (null or false).
	 */
	public DocumentClass(Long id) {
		this.id = id;
	}
}
