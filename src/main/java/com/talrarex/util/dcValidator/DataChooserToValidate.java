/*
 * Holds what validators need about one data chooser: its name, chosen root value, criteria,
 * mappings and custom keys. An instance is either built empty and filled through setters, or read
 * from a JSON object. The JSON constructor reads fixed member names. Only rootMapping and
 * variableSetTitle may be absent; the rest are read without a null check. The activity context map
 * is built from processId and activityId, so those must be set before setActivityContextMap is
 * called.
 */
package com.talrarex.util.dcValidator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DataChooserToValidate 
{
	private static Logger log = Logger.getLogger(DataChooserToValidate.class);
	private DataChooserDeclaration componentDeclaration;
	
	String name;
	String value;
	String servlet;
	Map<String, String> criteria;
	Map<String,Mapping> mappings;
	Map<String, String> customKeys;
	/**
	 * Id of the record column whose value is compared with value during validation.
	 */
	String rootMapping;
	/**
	 * Kept as a string; validation parses it as an int and logs it plus one.
	 */
	String rowNr;
	String activityId;
	private String variableSetTitle;
	private ActivityContextMap contextMap;
	
	String processId;
	
	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public DataChooserToValidate()
	{
		
	}
	/**
	 * Parses the fields in a fixed order. A missing required member makes obj.get return null and
	 * the constructor throws.
	 */
	public DataChooserToValidate(JsonObject obj)
	{
		log.info(obj.get("name").getAsString());
		this.name = obj.get("name").getAsString();
		this.servlet = obj.get("servlet").getAsString();
		this.value = obj.get("value").getAsString();
		this.activityId = obj.get("activityId").getAsString();
		this.processId = obj.get("processId").getAsString();
		JsonElement variableSetTitle = obj.get("variableSetTitle");
		if (variableSetTitle != null)
		{
		    this.variableSetTitle = variableSetTitle.getAsString();
		}
		
		// If rootMapping is absent, the exception is caught and only logged, so rootMapping stays
		// null.
		try {
			this.rootMapping = obj.get("rootMapping").getAsString();
		} catch (Exception e) {
			log.info("NIE DZIALA kurcze");
		}
		
	
		this.rowNr = obj.get("rowNr").getAsString();
		
		this.criteria = new HashMap<>();
		// Each entry is a {key, value} object; a JSON null value becomes "", and a repeated key
		// overwrites the earlier one.
		JsonArray criteria = obj.get("criteria").getAsJsonArray();
		for (JsonElement jsonElement : criteria) {
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			String key = jsonObject.get("key").getAsString();
			String value = getNullSafeString(jsonObject.get("value"));
			this.criteria.put(key, value);
		}
		this.mappings = new HashMap<>();
		JsonArray mappings = obj.get("mappings").getAsJsonArray();
		// Mappings are keyed by mappingId, so a repeated id keeps only the last entry.
		for (JsonElement jsonElement : mappings) {
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			String mappingId = jsonObject.get("mappingId").getAsString();
			String value = getNullSafeString(jsonObject.get("value"));
			String elementId = jsonObject.get("elementId").getAsString();
			this.mappings.put(mappingId, new Mapping(mappingId, elementId, value));
		}
		customKeys = new HashMap<>();
		// Keys and values are separate arrays paired by index, so the values array must be at
		// least as long as the keys array. Each value is URL-decoded as UTF-8, which turns "+"
		// into a space.
		JsonArray customKeysKeys = (JsonArray) obj.get("customKeys_Keys");
		JsonArray customKeysValues = (JsonArray) obj.get("customKeys_Values");
		for (int i=0; i < customKeysKeys.size(); i++) {
			String key = customKeysKeys.get(i).getAsString();
			String value = getNullSafeString(customKeysValues.get(i));
			try {
				value = URLDecoder.decode(value, "UTF8");
			} catch (UnsupportedEncodingException e) {
				log.error(e.getLocalizedMessage(), e);
			}
			customKeys.put(key, value);
		}
		
		
	}
	/**
	 * Turns a JSON null into ""; the element itself must not be a Java null.
	 */
	private String getNullSafeString(JsonElement element) {
		return element.isJsonNull() ? "" : element.getAsString();
	}
	
	public String getRootMappingId()
	{
		return this.rootMapping;
	}
	
	public String getRootMappingValue()
	{
		return this.value;
	}
	
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getActivityId() {
		return activityId;
	}
	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getServlet() {
		return servlet;
	}
	public void setServlet(String servlet) {
		this.servlet = servlet;
	}
	public Map<String, String> getCriteria() {
		return criteria;
	}
	public void setCriteria(Map<String, String> criteria) {
		this.criteria = criteria;
	}
	public Map<String, Mapping> getMappings() {
		return mappings;
	}
	public void setMappings(Map<String, Mapping> mappings) {
		this.mappings = mappings;
	}
	public Map<String, String> getCustomKeys() {
		return customKeys;
	}
	public void setCustomKeys(Map<String, String> customKeys) {
		this.customKeys = customKeys;
	}
	public String getRootMapping() {
		return rootMapping;
	}
	public void setRootMapping(String rootMapping) {
		this.rootMapping = rootMapping;
	}
	public String getRowNr() {
		return rowNr;
	}
	public void setRowNr(String rowNr) {
		this.rowNr = rowNr;
	}

	public String getVariableSetTitle() {
		return variableSetTitle;
	}

	public void setVariableSetTitle(String variableSetTitle) {
		this.variableSetTitle = variableSetTitle;
	}

	/**
	 * Needs both a non-null title and a non-blank rowNr; only then does validation parse rowNr.
	 */
	public boolean isVariableSetDC() {
	    return this.getVariableSetTitle() != null && StringUtils.isNotBlank(this.getRowNr());
    }

    public DataChooserDeclaration getComponentDeclaration() {
        return componentDeclaration;
    }
    
    public void setComponentDeclaration(DataChooserDeclaration componentDeclaration) {
        this.componentDeclaration = componentDeclaration;
    }
    
    public ActivityContextMap getActivityContextMap() {
		return contextMap;
	}
    
    /**
     * Uses the processId and activityId set at this moment; changing them later does not rebuild
     * the map.
     */
    public void setActivityContextMap(Map<String, Variable> variables) {
    	this.contextMap = new ActivityContextMap(processId, activityId, variables);
    }
}
