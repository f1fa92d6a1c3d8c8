/*
 * Mutable pair of a type string and a resource id, with Lombok accessors.
 */
package com.valdador.plugin.dashboard.web.support;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Share {

	private String type;

	private Long resource;

}
