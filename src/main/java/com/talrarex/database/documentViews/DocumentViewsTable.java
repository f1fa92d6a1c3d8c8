/*
 * Maps one row of the pm_document_views table as a JPA entity, with Lombok generating accessors, a
 * builder and no-args and all-args constructors. Each row ties a view name and description to
 * process, task, user and document class identifiers, plus sort, amount, regex and display
 * options.
 */
package com.talrarex.database.documentViews;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * This class responses as model for DocumentViewsTable table in database.
 * 
 */
@Entity
@Table(name = "pm_document_views")
@SequenceGenerator(name = "pm_document_views_id_seq", sequenceName = "pm_document_views_id_seq")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DocumentViewsTable {
	/**
	 * Left null on new objects; the persistence provider fills it from the
	 * pm_document_views_id_seq sequence declared on the class when the row is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_document_views_id_seq")
	private Long id;

	private String document_view_name;

	private String document_view_desc;

	private String proc_def_id;

	private String task_def_id;

	private String user_id;

	private Long doc_class_id;

	private Boolean is_descending;

	private Integer amount;

	private String regex;

	/**
	 * Stored as the constant's name, so renaming a DocumentViewDisplayLocation constant breaks
	 * reading rows already saved.
	 */
	@Enumerated(EnumType.STRING)
	private DocumentViewDisplayLocation showOn;

	/**
	 * The false default holds for the no-args constructor; the twelve-argument constructor
	 * overwrites it with whatever is passed, null included.
	 */
	private Boolean displayByOffice365 = false;

	private Boolean displayByGoogleDocs = false;

	public DocumentViewsTable(String document_view_name,
							  String document_view_desc,
							  String proc_def_id,
							  String task_def_id,
							  String user_id,
							  Long doc_class_id,
							  Boolean is_descending,
							  Integer amount,
							  String regex,
							  DocumentViewDisplayLocation showOn,
							  Boolean displayByOffice365,
							  Boolean displayByGoogleDocs) {

		super();
		this.document_view_name = document_view_name;
		this.document_view_desc = document_view_desc;
		this.proc_def_id = proc_def_id;
		this.task_def_id = task_def_id;
		this.user_id = user_id;
		this.doc_class_id = doc_class_id;
		this.is_descending = is_descending;
		this.amount = amount;
		this.regex = regex;
		this.showOn = showOn;
		this.displayByOffice365 = displayByOffice365;
		this.displayByGoogleDocs = displayByGoogleDocs;
	}
}
