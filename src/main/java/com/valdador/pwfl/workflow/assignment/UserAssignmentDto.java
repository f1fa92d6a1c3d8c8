/*
 * Converts in both directions. convertToDto reads a row map through the column-name constants, and
 * convertToMap writes the fields back under the same keys. A list read with convertToDto can
 * therefore be returned as rows.
 */
package com.valdador.pwfl.workflow.assignment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One assignment of an activity to a user, as read from the engine's assignment table joined
 * with its activity, process and process definition. The map form uses the column names of that
 * query.
 */
@Getter
@Setter
@NoArgsConstructor
public class UserAssignmentDto {

	/**
	 * These keys must match the scalar aliases the assignment queries register. A key that is
	 * missing from a row reads as null, so a renamed alias leaves its field null without an error.
	 */
	private static final String ACTIVITY = "activity";
	private static final String ACTIVITY_ID = "activityid";
	private static final String PROCESS_ID = "activityprocessid";
	private static final String PROCESS_DEF_NAME = "activityprocessdefname";
	private static final String STATE = "state";
	private static final String ACCEPTED = "isaccepted";
	/**
	 * The engine's resource id is the user name, and it is the key getAllUserAssignments groups
	 * by.
	 */
	private static final String USERNAME = "resourceid";
	private static final String OBJECT_VERSION = "objectversion";
	private static final String PROCESS_DEF_ID = "processdefinitionid";
	private static final String ACTIVITY_DEF_ID = "activitydefinitionid";

	private Long activity;
	private String activityId;
	private String processId;
	private String processDefName;
	private Long state;
	private Boolean accepted;
	private String username;
	private Long objectVersion;
	private String processDefId;
	private String activityDefId;

	public static UserAssignmentDto convertToDto(Map<String, Object> row) {
		UserAssignmentDto dto = new UserAssignmentDto();
		// Numeric columns go through toLong because the queries return them as different Number
		// types. For example, a BigDecimal state of 1000003 becomes 1000003L.
		dto.activity = toLong(row.get(ACTIVITY));
		dto.activityId = (String) row.get(ACTIVITY_ID);
		dto.processId = (String) row.get(PROCESS_ID);
		dto.processDefName = (String) row.get(PROCESS_DEF_NAME);
		dto.state = toLong(row.get(STATE));
		dto.accepted = (Boolean) row.get(ACCEPTED);
		dto.username = (String) row.get(USERNAME);
		dto.objectVersion = toLong(row.get(OBJECT_VERSION));
		dto.processDefId = (String) row.get(PROCESS_DEF_ID);
		dto.activityDefId = (String) row.get(ACTIVITY_DEF_ID);
		return dto;
	}

	/**
	 * An empty list gives an empty list. Each row is converted on its own, keeping the input
	 * order.
	 */
	public static List<UserAssignmentDto> convertToDto(List<Map<String, Object>> rows) {
		List<UserAssignmentDto> dtos = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			dtos.add(convertToDto(row));
		}
		return dtos;
	}

	public static List<Map<String, Object>> convertToMap(List<UserAssignmentDto> assignments) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (UserAssignmentDto dto : assignments) {
			// LinkedHashMap keeps the keys in this fixed order. A null field is stored as a null
			// value, not left out.
			Map<String, Object> row = new LinkedHashMap<>();
			row.put(ACTIVITY, dto.activity);
			row.put(ACTIVITY_ID, dto.activityId);
			row.put(PROCESS_ID, dto.processId);
			row.put(PROCESS_DEF_NAME, dto.processDefName);
			row.put(STATE, dto.state);
			row.put(ACCEPTED, dto.accepted);
			row.put(USERNAME, dto.username);
			row.put(OBJECT_VERSION, dto.objectVersion);
			row.put(PROCESS_DEF_ID, dto.processDefId);
			row.put(ACTIVITY_DEF_ID, dto.activityDefId);
			rows.add(row);
		}
		return rows;
	}

	private static Long toLong(Object value) {
		// null stays null. Any other Number is narrowed to long, so 5.7 gives 5, and a value that
		// is not a Number throws ClassCastException.
		return value == null ? null : ((Number) value).longValue();
	}
}
