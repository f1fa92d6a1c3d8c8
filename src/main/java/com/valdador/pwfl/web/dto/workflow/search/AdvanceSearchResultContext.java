/*
 * Bundles the column list, extras and display switches sent with process search results; @Value
 * makes every field final with only getters, so instances are assembled once through the builder.
 */
package com.valdador.pwfl.web.dto.workflow.search;

import lombok.Builder;
import lombok.Value;

import java.util.List;

/**
 * Params attached to search process result
 */
@Value
@Builder
public class AdvanceSearchResultContext {
    private List<AdvanceSearchResultColumnDto> advanceSearchResultColumns;
    private AdvanceProcessSearchExtras advanceProcessSearchExtras;
    /**
     * For these primitive booleans starting with "is", Lombok names the getter isAdminMode(), not
     * isIsAdminMode().
     */
    private boolean isAdminMode;
    private boolean isActivitySearch;
    private boolean isCaptchaConfirmation;
    private boolean showSearchResultOnResult;
    private GroupAcceptanceContextDto groupAcceptanceContext;
    private boolean showOnlyLatestActivityDetails;
    private boolean enableDocumentZipExport;
    private boolean showExportDocumentsOnlyUsedClassesOption;
}
