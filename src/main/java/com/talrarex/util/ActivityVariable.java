/*
 * Carries one process or form variable: its internal name, type, value, screen label, validation
 * flags, list data and a set of per-feature definition objects (auto-update, action button,
 * auto-complete, barcode print, activity set, add-file, data chooser, check-variable rules).
 * Nearly every member is a plain accessor. The logic sits in getM_sVariableViewName, which turns
 * the stored label into a localized one by building an XPDL key from the package id, the process
 * definition id and the variable's value or name, then asking the I18Nxpdl instance made for the
 * current Spring locale. The process definition id is cached in procDefId, filled either by
 * setProcDefId or, on the first lookup that needs it, from sProcessId.
 */
package com.talrarex.util;

import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.form.datachooser.DataChooserDefinition;

import java.util.ArrayList;
import java.util.Vector;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Klasa reprezentuj¹ca zmienn¹. Zmienna mo¿e byæ ró¿nego typu prosty, z³o¿ony,
 * lista
 * 
 */
public class ActivityVariable {
	private String sPerformer;
	/**
	 * Besides its accessors, this is used in getM_sVariableViewName to resolve procDefId when none
	 * is cached, and getLocalizedVariableViewName takes it directly as the process definition id.
	 */
	private String sProcessId;
	private String sActivityId;
	private String sDescription;
	/**
	 * Defaults to 999 until setIID is called.
	 */
	public int iID = 999;
	/* nazwa zmiennej ( unikatowa nazwa u¿ywana wewnêtrznie np. FORM_ROLE) */
	public String m_sVariableName;
	/* typ zmiennej */
	public String m_sVariableType;
	/* wartoœæ zmiennej */
	public String m_sVariableValue;
	/* nazwa zmiennej (wyœwietlana na ekranie i w polu labelu obok elementu formularza) */
	public String m_sVariableViewName;
	
	/**
	 * Only the three-argument constructor sets this, to "SINGLE"; otherwise it stays null until
	 * its setter runs.
	 */
	public String m_sVariableSearchMode;
	/* flaga jeœli jest to zmienna do bloku aktywnoœci */
	public boolean ifActivity = false;
	/* przechowujemy tutaj g³ówny typ zmiennej (typ zmiennej z³o¿onej) */
	public String m_sMainVariableType;
	/* rodzaj b³êdu u¿ywany tylko do okreœlenia typu b³êdu przy walidacji
	                                          valueów. Jak nie by³o b³êdu to wartoœæ NO */
	public String m_sError = "NO";
	/* czy musi byæ uzupe³niona zmienna, u¿ywany przy weryfikowaniu
	                                              czy zosta³o wprowadzone cokolwiek */
	public String m_sRequire = "NO";
	/* czy to lista czy nie */
	public boolean m_bIsList = false;
	/* podtyp zmiennej */
	public String m_sSubType = "NULL";
	
	/*wyra¿enie regularne*/
	public String m_sRegExpression = "NULL";


	/**
	 * Read-only flag kept as a string, "FALSE" by default.
	 */
	private String m_sReadOnly = "FALSE";
	
	
	/*tablica wartosci do list*/
	private String[] m_sKeyList;

	public String[] m_sValueList;

	/**
	 * Raw list created only by the no-argument constructor; the other constructors leave it null.
	 */
	public ArrayList asValues;
	private String sCheckVariable;
	private String sOnAddNewSetFunction;
	private String sOnDeleteSetFunction;

	/**
	 * Form size kept as a string, "100" unless set.
	 */
	private String sFormSize = "100";
	
	public String m_sSize;
	/* wlasciciel */
	public String m_sOwner;
	/* data dodania */
	public String m_sDate;
	/* opis zmiennej */
	public String m_sDescription;
	
	private VariableListForm variableListForm;
	private AutoUpdateDefinition autoUpdateDefinition = null;
	private ActionButtonDefinition actionButtonDefinition = null;
	private AutoCompleteDefinition autoCompleteDefinition = null;
	private BarcodePrintDefinition barcodePrintDefinition = null;
	private AddFileDefinition addFileDefinition = null;
	private ActivitySetDefinition activitySetDefinition = null;
	private DataChooserDefinition dataChooserDefinition = null;
	/**
	 * Check-variable rules in insertion order; AddCheckVariableDefinition fills it, and only the
	 * no-argument constructor creates it.
	 */
	private Vector<CheckVariableDefinition> vCheckVariableDefiniton;
	private ExtendedDocumentData extendedDocumentData = null;
    
	
	/**
	 * Created with the locale bound to the thread that builds the object, so labels come out in
	 * that locale even when read later from another request, unless setXpdl replaces it. Being
	 * transient, it is null after Java deserialization, and getM_sVariableViewName then returns
	 * the raw label.
	 */
	private transient I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
	/**
	 * Built-in search and result fields; for these names getM_sVariableViewName returns the stored
	 * label as is, with no XPDL lookup.
	 */
	private static final String[] buildInVariables = new String[]{
		"processType", "procName", "procDescr", "procInitiator",
		"procStateSelect", "realizationPercent", "procStart", "procFinish",
		"processDeadline", "taskName", "taskStateSelect", "taskUser",
		"taskStart", "taskFinish", "taskDeadline", "onlyActiveTask",
		"onlyLoggedUserTask", "procDefId", "taskDeadlineName", "resultsInOneRow"};
	
	/**
	 * Cached process definition id used to build XPDL keys; null until setProcDefId or the
	 * fallback lookup in getM_sVariableViewName fills it.
	 */
	private String procDefId = null;
	
	/**
	 * Creates the six feature definitions, the value list and the check-rule vector so their
	 * getters return objects; the data chooser definition and extended document data stay null
	 * until set.
	 */
	public ActivityVariable()
	{
		
		autoUpdateDefinition = new AutoUpdateDefinition();
		
		actionButtonDefinition = new ActionButtonDefinition();
		
		autoCompleteDefinition = new AutoCompleteDefinition();
		
		barcodePrintDefinition = new BarcodePrintDefinition();
		
		activitySetDefinition = new ActivitySetDefinition();
		
		addFileDefinition = new AddFileDefinition();
		
		asValues = new ArrayList();
		
		vCheckVariableDefiniton = new Vector();
	}
	public DataChooserDefinition getDataChooserDefinition() {
		return dataChooserDefinition;
	}
	public void setDataChooserDefinition(
			DataChooserDefinition dataChooserDefinition) {
		this.dataChooserDefinition = dataChooserDefinition;
	}
	/**
	 * Appends to the shared vector and keeps duplicates. Needs the vector created by the
	 * no-argument constructor or supplied through setVCheckVariableDefiniton.
	 */
	public void AddCheckVariableDefinition(CheckVariableDefinition oCheckVariableDefinition)
	{
		vCheckVariableDefiniton.add(oCheckVariableDefinition);
	}
	public String getM_sVariableName()
	{
		return m_sVariableName;
	}
	public void setM_sVariableName(String variableName)
	{
		m_sVariableName = variableName;
	}
	public String getM_sVariableType()
	{
		return m_sVariableType;
	}
	public void setM_sVariableType(String variableType)
	{
		m_sVariableType = variableType;
	}
	
	public String getM_sVariableValue()
	{
		return m_sVariableValue;
	}
	public void setM_sVariableValue(String variableValue)
	{
		m_sVariableValue = variableValue;
	}
	public VariableListForm getVariableListForm()
	{
		return variableListForm;
	}
	public void setVariableListForm(VariableListForm variableListForm)
	{
		this.variableListForm = variableListForm;
	}
	public String getM_sSubType()
	{
		return m_sSubType;
	}
	public void setM_sSubType(String subType)
	{
		m_sSubType = subType;
	}
	public String[] getM_sValueList() {
		return m_sValueList;
	}
	public void setM_sValueList(String[] valueList) {
		m_sValueList = valueList;
	}
	
	public void addValueListElement(String sListValue)
	{
	}
	public boolean isM_bIsList() {
		return m_bIsList;
	}
	public void setM_bIsList(boolean isList) {
		m_bIsList = isList;
	}
	/**
	 * Resolves the label in a fixed order: a built-in field name, a null xpdl or the name
	 * "DocLink" returns the stored label, and a null stored label returns null. Otherwise the XPDL
	 * key uses the value if it is not empty, else the name, as a data-field key, or as an activity
	 * key when ifActivity is set. Example: name "amount", value "AMT", procDefId "p1" and
	 * ifActivity false look up the data-field key for "AMT" in process "p1" of p1's package.
	 * Expects m_sVariableName to be non-null here, and m_sVariableValue too once procDefId is
	 * known.
	 */
	public String getM_sVariableViewName()
	{
		
		for(String varName : buildInVariables)
		{
			if(varName.equals(m_sVariableName))
				return m_sVariableViewName;
		}
		
		
		
		if(xpdl != null)
		{	
			
			if(m_sVariableViewName == null)
				return null;
			
			if(m_sVariableName.equals("DocLink"))
			{
				return m_sVariableViewName;
			}
		
			
			// With a known process definition id, the package id is looked up and one key is
			// tried. When both value and name are empty strings, neither branch returns and
			// control falls through to the two-key lookup below.
			if(procDefId != null)
			{
				String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
				if(!m_sVariableValue.equals(""))
				{
					if(ifActivity == false)
						return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forDataField(m_sVariableValue).getKey());
					else
						return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forActivity(m_sVariableValue).getKey());
				}
				else if(!m_sVariableName.equals(""))
				{
					if(ifActivity == false)
						return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forDataField(m_sVariableName).getKey());
					else
						return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forActivity(m_sVariableName).getKey());
				}
			}
			
			
			
			// Reached with procDefId null on entry: the id is resolved from sProcessId and stored,
			// so later calls on this object reuse it.
			if(procDefId == null)
			{
				procDefId = SharkFunctions.getProcessDefId(sProcessId);
			}
			
			String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
			// Passes the value-based key first and the name-based key second to getString.
			if(ifActivity == false)
				return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forDataField(m_sVariableValue).getKey(), 
						XpdlKey.forPackage(packageId).forProcess(procDefId).forDataField(m_sVariableName).getKey());
			else
				return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forActivity(m_sVariableValue).getKey(), 
						XpdlKey.forPackage(packageId).forProcess(procDefId).forActivity(m_sVariableName).getKey());
		}
		else
			return m_sVariableViewName;
	}
	
	/**
	 * Unlike getM_sVariableViewName, this treats sProcessId itself as the process definition id
	 * and always keys on the name. It makes no built-in, null or DocLink checks and caches
	 * nothing.
	 */
	public String getLocalizedVariableViewName()
	{
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(sProcessId);
		if(ifActivity == false)
			return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(sProcessId).forDataField(m_sVariableName).getKey());
		else
			return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(sProcessId).forActivity(m_sVariableName).getKey());
	}
	
	
	
	public void setM_sVariableViewName(String variableViewName)
	{
		m_sVariableViewName = variableViewName;
	}
	public String getM_sDate() {
		return m_sDate;
	}
	public void setM_sDate(String date) {
		m_sDate = date;
	}
	public String getM_sOwner() {
		return m_sOwner;
	}
	public void setM_sOwner(String owner) {
		m_sOwner = owner;
	}
	public String getM_sSize() {
		return m_sSize;
	}
	public void setM_sSize(String size) {
		m_sSize = size;
	}
	public String getM_sDescription() {
		return m_sDescription;
	}
	public void setM_sDescription(String description) {
		m_sDescription = description;
	}
	public String getM_sRequire() {
		return m_sRequire;
	}
	public void setM_sRequire(String require) {
		m_sRequire = require;
	}
	
	public String getM_sRegExpression() {
		return m_sRegExpression;
	}
	public void setM_sRegExpression(String regExpression) {
		m_sRegExpression = regExpression;
	}
	public String getM_sError() {
		return m_sError;
	}
	public void setM_sError(String error) {
		m_sError = error;
	}
	/**
	 * Does not chain to the no-argument constructor, so the feature definitions, asValues and the
	 * check-rule vector stay null. Only this constructor sets the search mode to "SINGLE".
	 */
	public ActivityVariable(String variableName, String variableViewName, String variableValue)
    {
        this.m_sVariableName = variableName;
        this.m_sVariableValue = variableValue;
        this.m_sVariableViewName = variableViewName;
        this.m_sVariableSearchMode = "SINGLE";
    }
	
	/**
	 * Same as the three-argument form but without a search mode; passing true for activity makes
	 * label lookups use activity keys instead of data-field keys.
	 */
	public ActivityVariable(String variableName, String variableViewName, String variableValue, boolean activity)
    {
        this.m_sVariableName = variableName;
        this.m_sVariableValue = variableValue;
        this.m_sVariableViewName = variableViewName;
        this.ifActivity = activity;
    }
	public int getIID()
	{
		return iID;
	}
	public void setIID(int iID)
	{
		this.iID = iID;
	}
	public AutoUpdateDefinition getAutoUpdateDefinition()
	{
		return autoUpdateDefinition;
	}
	public void setAutoUpdateDefinition(
			AutoUpdateDefinition autoUpdateDefinition)
	{
		this.autoUpdateDefinition = autoUpdateDefinition;
	}
	
	public String getSDescription()
	{
		return sDescription;
	}
	
	public void setSDescription(String sDescription)
	{
		this.sDescription = sDescription;
	}
	public String getSProcessId()
	{
		return sProcessId;
	}
	public void setSProcessId(String sProcessId)
	{
		this.sProcessId = sProcessId;
	}
	public String getSPerformer()
	{
		return sPerformer;
	}
	public void setSPerformer(String sPerformer)
	{
		this.sPerformer = sPerformer;
	}
	public ActionButtonDefinition getActionButtonDefinition()
	{
		return actionButtonDefinition;
	}
	public void setActionButtonDefinition(
			ActionButtonDefinition actionButtonDefinition)
	{
		this.actionButtonDefinition = actionButtonDefinition;
	}
	public AutoCompleteDefinition getAutoCompleteDefinition()
	{
		return autoCompleteDefinition;
	}
	public void setAutoCompleteDefinition(
			AutoCompleteDefinition autoCompleteDefinition)
	{
		this.autoCompleteDefinition = autoCompleteDefinition;
	}
	public BarcodePrintDefinition getBarcodePrintDefinition()
	{
		return barcodePrintDefinition;
	}
	public void setBarcodePrintDefinition(
			BarcodePrintDefinition barcodePrintDefinition)
	{
		this.barcodePrintDefinition = barcodePrintDefinition;
	}
	public ActivitySetDefinition getActivitySetDefinition()
	{
		return activitySetDefinition;
	}
	public void setActivitySetDefinition(
			ActivitySetDefinition activitySetDefinition)
	{
		this.activitySetDefinition = activitySetDefinition;
	}
	public String getM_sMainVariableType() {
		return m_sMainVariableType;
	}
	public void setM_sMainVariableType(String mainVariableType) {
		m_sMainVariableType = mainVariableType;
	}
	public String getSCheckVariable()
	{
		return sCheckVariable;
	}
	public void setSCheckVariable(String checkVariable)
	{
		sCheckVariable = checkVariable;
	}
	public String getSOnAddNewSetFunction()
	{
		return sOnAddNewSetFunction;
	}
	public void setSOnAddNewSetFunction(String onAddNewSetFunction)
	{
		sOnAddNewSetFunction = onAddNewSetFunction;
	}
	public String getSOnDeleteSetFunction()
	{
		return sOnDeleteSetFunction;
	}
	public void setSOnDeleteSetFunction(String onDeleteSetFunction)
	{
		sOnDeleteSetFunction = onDeleteSetFunction;
	}
	public String getM_sReadOnly()
	{
		return m_sReadOnly;
	}
	public void setM_sReadOnly(String readOnly)
	{
		m_sReadOnly = readOnly;
	}
	
	public String getSActivityId()
	{
		return sActivityId;
	}
	public void setSActivityId(String sActivityId)
	{
		this.sActivityId = sActivityId;
	}
	public AddFileDefinition getAddFileDefinition()
	{
		return addFileDefinition;
	}
	public void setAddFileDefinition(AddFileDefinition addFileDefinition)
	{
		this.addFileDefinition = addFileDefinition;
	}
	public String[] getM_sKeyList()
	{
		return m_sKeyList;
	}
	public void setM_sKeyList(String[] keyList)
	{
		m_sKeyList = keyList;
	}
	/**
	 * Returns the live vector, so changes made by callers affect this variable.
	 */
	public Vector<CheckVariableDefinition> getVCheckVariableDefiniton()
	{
		return vCheckVariableDefiniton;
	}
	public void setVCheckVariableDefiniton(
			Vector<CheckVariableDefinition> checkVariableDefiniton)
	{
		vCheckVariableDefiniton = checkVariableDefiniton;
	}
	public String getSFormSize()
	{
		return sFormSize;
	}
	public void setSFormSize(String formSize)
	{
		sFormSize = formSize;
	}
	public ExtendedDocumentData getExtendedDocumentData()
	{
		return extendedDocumentData;
	}
	public void setExtendedDocumentData(ExtendedDocumentData extendedDocumentData)
	{
		this.extendedDocumentData = extendedDocumentData;
	}
	
	
	public String getProcDefId()
	{
		return procDefId;
	}
	
	/**
	 * Setting an id here skips the sProcessId-based resolution in getM_sVariableViewName.
	 */
	public void setProcDefId(String procDefId)
	{
		this.procDefId = procDefId;
	}
	
	
	public I18Nxpdl getXpdl()
	{
		return xpdl;
	}
	
	/**
	 * Passing null makes getM_sVariableViewName return the stored label unchanged.
	 */
	public void setXpdl(I18Nxpdl xpdl)
	{
		this.xpdl = xpdl;
	}
	public String getM_sVariableSearchMode()
	{
		return m_sVariableSearchMode;
	}
	public void setM_sVariableSearchMode(String m_sVariableSearchMode)
	{
		this.m_sVariableSearchMode = m_sVariableSearchMode;
	}
	
}
