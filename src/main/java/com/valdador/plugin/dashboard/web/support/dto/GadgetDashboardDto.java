/*
 * Read-only dashboard view from a Lombok builder; unlike DashboardDto it lists gadgets instead of
 * shares and has no setters.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class GadgetDashboardDto {

	private String id;
	private String name;
	private String translatedName;
	private String description;
	private String translatedDescription;
	private Date created;
	private OwnerDto owner;
	private List<GadgetDto> gadgets;
	private DashboardType type;
	private boolean hideCopyButton;

}
