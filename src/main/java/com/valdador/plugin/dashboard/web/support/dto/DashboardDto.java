/*
 * Mutable dashboard view built through a Lombok builder, with generated getters and setters. It
 * holds the raw and translated name, description and abbreviation, plus owner, shares, display
 * color and process definition id.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.pwfl.web.ui.DivanteColor;

import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Setter
@Getter
public class DashboardDto {

	private String id;
	private String name;
	private String translatedName;
	private String description;
	private String translatedDescription;
	private Date created;
	private OwnerDto owner;
	private List<ShareDto> shares;
	private DashboardType type;
	private String abbreviation;
	private String translatedAbbreviation;
	private DivanteColor color;
	private String processDefId;
	private boolean hideCopyButton;

}
