/*
 * Saved view node holding a name, description, owner, access level, source and values, several
 * display switches kept as strings, a colour, an icon and a search form model. It also carries
 * lists of variables, protections and variable highlighting rules. The constructor builds the
 * display value from name and owner and stores the access level as the enum constant's name.
 */
package com.valdador.pwfl.configuration.dto.view;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: view.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoView extends ConfigurationDtoConfigObject {

    private String viewName;
    private String viewDescr;
    private String accessLevel;
    private String userName;
    private String source;
    private String values;
    private String showFormOnResult;
    private String acceptManyTasks;
    private String acceptFromAllPages;
    private String showSearchResultOnResult;
    private DivanteColor color;
    private DivanteIcon icon;
    private String searchFormModel;
    private boolean showOnlyLatestActivityDetails;
    private ConfigurationDtoViewVariablesContainer variables = new ConfigurationDtoViewVariablesContainer();
    private ConfigurationDtoViewProtectionsContainer protections = new ConfigurationDtoViewProtectionsContainer();
    private ConfigurationDtoViewVariablesDistinguishContainer variableDistinguish = new ConfigurationDtoViewVariablesDistinguishContainer();

    public ConfigurationDtoView(String viewName, ViewAccessLevel accessLevel, String userName) {
        // For viewName Tasks and userName admin the display value is "Tasks (admin)".
        super(viewName + " (" + userName + ")");
        this.viewName = viewName;
        // A null level stays null rather than throwing; otherwise the constant's name is stored.
        this.accessLevel = accessLevel != null ? accessLevel.name() : null;
        this.userName = userName;
    }
}
