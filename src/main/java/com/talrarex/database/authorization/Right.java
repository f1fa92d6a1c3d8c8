/*
 * Maps one row of pm_rights, which grants a user or a group, named by resourceId, a right at a
 * level such as system.admin.docclasses, together with a type stored as a byte.
 */
package com.talrarex.database.authorization;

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
 * Prawo uzytkownika lub grupy (resourceId) do poziomu (level), np. system.admin.docclasses.
 */
@Entity
@Table(name = "pm_rights")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_rights_id_seq", sequenceName = "pm_rights_id_seq")
public class Right implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_rights_id_seq")
	private Long id;

	/** czy resourceId jest identyfikatorem grupy */
	@Column(name = "is_resource_a_group")
	private Boolean group;

	@Column(name = "right_level")
	private String level;

	@Column(name = "resource_id")
	private String resourceId;

	@Column(name = "right_type")
	private Byte type;

	/**
	 * Builds a right without an id, which the sequence pm_rights_id_seq supplies when the entity
	 * is saved. Lombok also generates a no-argument constructor, which the persistence provider
	 * uses when it loads rows.
	 */
	public Right(Boolean group, String level, String resourceId, Byte type) {
		this.group = group;
		this.level = level;
		this.resourceId = resourceId;
		this.type = type;
	}
}
