package com.talrarex.servlet.scheduledTasks.dto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Parametr zadania zaplanowanego: typ, pozycja w wywolaniu metody oraz przetlumaczone nazwa i opis
 * z adnotacji {@link com.talrarex.util.scheduledTasks.annotation.TaskParam}.
 */
@Getter
@Setter
public class ScheduledTaskParameterDTO {

	private String type;

	private Integer position;

	private String annotationName;

	private String annotationDesc;

	/**
	 * Z opisu parametru w postaci mapy (klucze jak nazwy pol).
	 */
	public static ScheduledTaskParameterDTO valueOf(Map<String, Object> map) {
		ScheduledTaskParameterDTO dto = new ScheduledTaskParameterDTO();
		dto.setType((String) map.get("type"));
		Object position = map.get("position");
		dto.setPosition(position instanceof Number ? ((Number) position).intValue() : null);
		dto.setAnnotationName((String) map.get("annotationName"));
		dto.setAnnotationDesc((String) map.get("annotationDesc"));
		return dto;
	}
}
