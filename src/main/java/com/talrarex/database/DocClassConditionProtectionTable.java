/*
 * Holds one protection rule of a document class: the user or group it applies to, and either a
 * typed condition or a protector string. The class id is kept as a Long, but public code reads and
 * writes it as decimal text through getDocClassId and setDocClassId, while the Long accessors stay
 * package-private. One constructor copies every field from a DocumentProtection.
 */
package com.talrarex.database;

import com.valdador.pwfl.archive.DocumentProtection;

@Deprecated(since = "4.2", forRemoval = true)
public class DocClassConditionProtectionTable {
	
	private Long id;
	
	private Long dcId;
	
	private String userId;
	
	/** group / user */
	private String isGroup;
	
	private String condition;
	private String conditionType;
	private String protector;

	/**
	 * docClassId must parse as a long, or Long.valueOf throws NumberFormatException; the parameter
	 * order puts conditionType before condition.
	 */
	public DocClassConditionProtectionTable(
			String docClassId
			,String userId
			,String isGroup
			,String conditionType
			,String condition
			){
		setDcId(Long.valueOf(docClassId));
		this.userId = userId;
		this.isGroup = isGroup;
		this.condition = condition;
		this.conditionType = conditionType;
	}
	
	public DocClassConditionProtectionTable(
			String docClassId
			,String protector
			){
		setDcId(Long.valueOf(docClassId));
		this.protector = protector;
	}
	
	public DocClassConditionProtectionTable(){
		
	}
	
	/**
	 * isGroup is stored as the String.valueOf text of the source value, and documentProtection
	 * must have a document class, since its id is read directly.
	 */
	public DocClassConditionProtectionTable(DocumentProtection documentProtection) {
		id = documentProtection.getId();
		setDcId(documentProtection.getDocumentClass().getId());
		userId = documentProtection.getUserId();
		isGroup = String.valueOf(documentProtection.getIsGroup());
		condition = documentProtection.getCondition();
		conditionType = documentProtection.getConditionType();
		protector = documentProtection.getProtector();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Gives the text null when no id is set, because String.valueOf receives a null Long.
	 */
	public String getDocClassId() {
		return String.valueOf(getDcId());
	}

	/**
	 * Same parsing rule as the constructors: non-numeric or null text throws
	 * NumberFormatException.
	 */
	public void setDocClassId(String docClassId) {
		setDcId(Long.valueOf(docClassId));
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getIsGroup() {
		return isGroup;
	}

	public void setIsGroup(String isGroup) {
		this.isGroup = isGroup;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getConditionType() {
		return conditionType;
	}

	public void setConditionType(String conditionType) {
		this.conditionType = conditionType;
	}

	public String getProtector() {
		return protector;
	}

	public void setProtector(String protector) {
		this.protector = protector;
	}

	Long getDcId() {
		return dcId;
	}

	void setDcId(Long dcId) {
		this.dcId = dcId;
	}
}
