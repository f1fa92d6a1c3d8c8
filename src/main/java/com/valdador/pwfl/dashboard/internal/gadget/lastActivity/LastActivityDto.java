/*
 * Carries one recent activity's name and date; Lombok generates the getters, setters, both
 * constructors and a builder.
 */
package com.valdador.pwfl.dashboard.internal.gadget.lastActivity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class LastActivityDto {
	private String name;
	private Date date;
}
