/*
 * Describes one index field of a document class: its name, description, type code, allowed values,
 * default value and order. getIndexTypeName turns the type code into a localized label through
 * MessageHelper, and getValues splits the stored value text into entries. setIndexTable rewrites
 * the same five fields as the five-argument constructor on an existing instance, leaving id,
 * default value and order untouched.
 */
package com.talrarex.database;

import com.valdador.pwfl.i18n.MessageHelper;

public class IndexTable {
	private Long id;
	
	private Long docclassId;
	
	private String indexName;
	
	private String indexDescription;
	
	private String indexType;
	
	private String indexValues;
	
	private String indexDefaultValue;
	
	private Long indexOrderId;

	public IndexTable(
			Long docclassId
			, String indexName
			, String indexDescription
			, String indexType
			, String indexValues
			){
		this.docclassId = docclassId;
		this.indexName = indexName;
		this.indexDescription = indexDescription;
		this.indexType = indexType;
		this.indexValues = indexValues;
	}
	
	public void setIndexTable(
			Long docclassId
			, String indexName
			, String indexDescription
			, String indexType
			, String indexValues
			){
		this.docclassId = docclassId;
		this.indexName = indexName;
		this.indexDescription = indexDescription;
		this.indexType = indexType;
		this.indexValues = indexValues;
	}
	
	
	public IndexTable(){
		
	}
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getIndexDescription() {
		return indexDescription;
	}

	public void setIndexDescription(String indexDescription) {
		this.indexDescription = indexDescription;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	/**
	 * Compares indexType exactly against seven known codes and returns the localized label of the
	 * first match; an unknown code such as text is returned unchanged. indexType must be non-null.
	 */
	public String getIndexTypeName() {
		if(indexType.compareTo("integer")==0){
			return MessageHelper.getMessage("Calkowity");}
		if(indexType.compareTo("float")==0){
			return MessageHelper.getMessage("Zmiennoprzecinkowy");}
		if(indexType.compareTo("string")==0){
			return MessageHelper.getMessage("Tekstowy");}
		if(indexType.compareTo("date")==0){
			return MessageHelper.getMessage("Data");}
		if(indexType.compareTo("dateTime")==0){
			return MessageHelper.getMessage("Data_i_czas");}
		if(indexType.compareTo("list")==0){
			return MessageHelper.getMessage("Lista_wartosci");}
		if(indexType.compareTo("boolean")==0){
			return MessageHelper.getMessage("IndexType.boolean");}
		return indexType;
	}
	
	public String getIndexType() {
		return indexType;
	}

	public void setIndexType(String indexType) {
		this.indexType = indexType;
	}

	public String getIndexValues() {
		return indexValues;
	}

	public void setIndexValues(String indexValues) {
		this.indexValues = indexValues;
	}

	public Long getDocclassId() {
		return docclassId;
	}

	public void setDocclassId(Long docclassId) {
		this.docclassId = docclassId;
	}
	
	/**
	 * Uses the first separator that yields more than one entry: CRLF, then LF, then comma. For
	 * "a,b" the first two splits give one piece and the comma split gives [a, b]; for "a\r\nb,c"
	 * it stops at [a, "b,c"]. Empty text yields one empty entry, trailing empty entries are
	 * dropped by split, and indexValues must be non-null.
	 */
	public String[] getValues(){
		String[] values = indexValues.split("\r\n");
		if(values != null && values.length <= 1){
			values = indexValues.split("\n");
		}
		if(values != null && values.length <= 1){
			values = indexValues.split(",");
		}
		return values;
	}

	public String getIndexDefaultValue() {
		return indexDefaultValue;
	}

	public void setIndexDefaultValue(String indexDefaultValue) {
		this.indexDefaultValue = indexDefaultValue;
	}

	public Long getIndexOrderId() {
		return indexOrderId;
	}

	public void setIndexOrderId(Long indexOrderId) {
		this.indexOrderId = indexOrderId;
	}
}
