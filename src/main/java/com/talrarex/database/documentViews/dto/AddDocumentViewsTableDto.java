/*
 * Carries the values for a new document view, mirroring the entity's columns except the id, under
 * camelCase names.
 */
package com.talrarex.database.documentViews.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * This class response as model of a document view to add.
 */
@Getter
@Setter
@Builder
public class AddDocumentViewsTableDto {

    private String documentViewName;
    private String documentViewDesc;
    private String procDefId;
    private String taskDefId;
    private String userId;
    private Long docClassId;
    private Boolean descending;
    private Integer amount;
    private String regex;
    /**
     * Held as a plain String, not the enum used by the entity.
     */
    private String showOn;
    private Boolean displayByOffice365;
    private Boolean displayByGoogleDocs;
}
