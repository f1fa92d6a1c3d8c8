/*
 * Plain holder pairing a parameter's position with its type name, bindable by name through the
 * annotated all-arguments constructor.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"position", "type"})))
public class ScheduledTaskMethodParameter {

	private Integer position;
	private String type;
	
}
