package com.valdador.pwfl.archive;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.Column;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A document class of the archive (row of pm_docclasses).
 */
@Entity
@Table(name = "pm_docclasses")
@Getter
@Setter
public class DocumentClass {

	@Id
	@Column(name = "id")
	private Long id;

	@Column(name = "docclassname")
	private String name;

	@Column(name = "description")
	private String description;

	@Column(name = "docclassorderid")
	private Long orderId;

	@OneToMany(mappedBy = "documentClass", fetch = FetchType.LAZY)
	@OrderBy("orderId")
	private List<DocumentClassIndex> indexes = new ArrayList<>();
}
