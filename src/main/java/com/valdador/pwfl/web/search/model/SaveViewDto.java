/*
 * Holds the settings for saving a search as a named view: its text, icon and colour, the embedded
 * search form model, and flags for how results are shown, accepted and exported.
 */
package com.valdador.pwfl.web.search.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SaveViewDto {

    private String name;
    private String description;
    private boolean showFormOnResult;
    private boolean acceptManyTasks;
    private boolean acceptFromAllPages;
    private boolean showSearchResultOnResult;
    private String divanteIcon;
    private String divanteIconColor;
    private SearchFormModelDto searchFormModel;
    private boolean showOnlyLatestActivityDetails;
    private boolean enableDocumentZipExport;
    
}
