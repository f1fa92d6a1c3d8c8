/*
 * Maps a link with its display icon, its indexes and their connections to document classes; both
 * collections are the inverse side of LinkIndex.link and LinkConnection.link, so the rows of those
 * tables own the join columns.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A link (document set): named set of indexes, each joined to indexes of document classes
 * (row of pm_links).
 */
@Entity
@Table(name = "pm_links")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_links_id_seq", sequenceName = "pm_links_id_seq", allocationSize = 1)
public class Link implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_links_id_seq")
	@Column(name = "id")
	private Long id;

	@Column(name = "name")
	private String name;

	@Column(name = "description", length = 4000)
	private String description;

	/**
	 * Stored by enum constant name, so renaming a DivanteIcon constant no longer matches rows
	 * already saved; a new Link defaults to FOLDER.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "icon_name")
	private DivanteIcon iconName = DivanteIcon.FOLDER;

	@Enumerated(EnumType.STRING)
	@Column(name = "icon_color")
	private DivanteColor iconColor = DivanteColor.BLUE;

	/**
	 * Adding to this set alone writes nothing, since mappedBy leaves the foreign key to
	 * LinkIndex.link; it is loaded lazily and starts empty on a new Link.
	 */
	@OneToMany(mappedBy = "link", fetch = FetchType.LAZY)
	private Set<LinkIndex> indexes = new HashSet<>();

	@OneToMany(mappedBy = "link", fetch = FetchType.LAZY)
	private Set<LinkConnection> connections = new HashSet<>();
}
