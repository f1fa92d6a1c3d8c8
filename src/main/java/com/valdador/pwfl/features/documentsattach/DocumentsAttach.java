/*
 * Describes which process, and optionally which activity, documents are attached to, and turns
 * that pair into JSON.
 */
package com.valdador.pwfl.features.documentsattach;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public class DocumentsAttach {

	public static final String FEATURE_KEY = "process-search-documents-attach";
	
	public static final String AVAILABLE_FOR_PLUGIN_KEY = "com.valdador.plugin-wizards-attach-documents";
	
	@Getter
	private String processId;
	
	@Getter
	private String activityId;
	
	private static final ObjectMapper mapper = new ObjectMapper();
	
	public DocumentsAttach(String processId, String activityId) {
		this.processId = processId;
		this.activityId = activityId;
	}
	
	public String getAttachJson() throws JsonProcessingException {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("processId", processId);
		// A null or empty activity id becomes an empty string, so ("P1", null) yields processId
		// "P1" and activityId "" in the JSON; key order follows the HashMap.
		map.put("activityId", StringUtils.defaultIfEmpty(activityId, ""));
		return mapper.writeValueAsString(map);
	}
}
