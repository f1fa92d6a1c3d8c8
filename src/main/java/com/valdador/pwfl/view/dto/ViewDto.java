package com.valdador.pwfl.view.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A saved search view (UserSearchViewTable) as shown to users: names and descriptions with their
 * translations, access level (ViewAccessLevel name), owner and display options.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ViewDto {

	private Long id;

	private String name;

	private String translatedName;

	private String accessLevel;

	private String translatedAccessLevel;

	private String description;

	private String translatedDescription;

	private String source;

	private String ownerUsername;

	private String ownerFullName;

	private String iconName;

	private String iconColor;

	private boolean acceptManyTasks;

	private boolean showSearchResultOnResults;

	private String searchFormModel;

	private boolean showOnlyLatestActivityDetails;

	private boolean acceptFromAllPages;

	private boolean enableDocumentZipExport;
}
