/*
 * Maps a pm_directories row to a JPA entity whose links are all lazy: it points to one device and,
 * through rootDir, to another directory, and it lists the document classes that point back to it.
 * Lombok adds the getters, setters and the no-argument constructor JPA needs.
 */
package com.valdador.pwfl.archive;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A directory of the archive on a device, possibly inside another directory (rootDir); document
 * classes keep their files in it. Size, free space and threshold in MB (row of pm_directories).
 */
@Entity
@Table(name = "pm_directories")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_directories_id_seq", sequenceName = "pm_directories_id_seq", allocationSize = 1)
public class Directory implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Ids come from pm_directories_id_seq with allocationSize 1, so each insert takes the next
	 * sequence value directly.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_directories_id_seq")
	@Column(name = "id")
	private Long id;

	@Column(name = "directoryname")
	private String directoryName;

	@Column(name = "directorysize")
	private Long directorySize;

	@Column(name = "directoryfreespace")
	private Long directoryFreeSpace;

	@Column(name = "directorythreshold")
	private Long directoryThreshold;

	/**
	 * Lazy, so the device is only read on first access, which needs an open persistence context.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "deviceid")
	private Device device;

	/**
	 * Refers to this same entity; a null rootdirid leaves the directory with no parent.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "rootdirid")
	private Directory rootDir;

	/**
	 * Inverse side: DocumentClass.directory owns the dirid column, so changing only this set
	 * writes nothing.
	 */
	@OneToMany(mappedBy = "directory", fetch = FetchType.LAZY)
	private Set<DocumentClass> docClasses = new HashSet<>();
}
