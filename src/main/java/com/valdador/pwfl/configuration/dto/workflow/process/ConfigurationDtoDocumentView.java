/*
 * Document view node: its name and description, document class, owning user, task definition,
 * where it shows, a regex, an amount with a sort direction, and two switches for external document
 * viewers.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: document view.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentView extends ConfigurationDtoConfigObject {

    private String documentViewName;
    private String documentViewDesc;
    private String docClass;
    private String userId;
    private String taskDefId;
    private String showOn;
    private String regex;
    private Integer amount;
    private boolean descending;
    private boolean displayByGoogleDocs;
    private boolean displayByOffice365;
}
