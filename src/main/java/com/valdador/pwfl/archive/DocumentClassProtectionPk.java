/*
 * Composite key that ties a join rule to one document class and one user or group; Lombok equals
 * and hashCode over all three fields let Hibernate compare keys by value.
 */
package com.valdador.pwfl.archive;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Key of a DocumentClassProtection: document class, user/group flag and user or group name.
 */
@Embeddable
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class DocumentClassProtectionPk implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "docclassid")
	private Long docClassId;

	/**
	 * Tells whether resourceId names a group or a user.
	 */
	@Column(name = "isgroup")
	private Boolean isGroup;

	@Column(name = "resourceid")
	private String resourceId;
}
