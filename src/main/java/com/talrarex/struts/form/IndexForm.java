package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * Struts form bean of an index of a document set (link): the index id, the link it belongs to,
 * name, description, type and values.
 */
@Getter
@Setter
public class IndexForm extends ActionForm {

	private String indexId;

	private String linkId;

	private String indexName;

	private String indexDescription;

	private String indexType;

	private String indexValue;
}
