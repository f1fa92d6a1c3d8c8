/*
 * Flattens a favourite element into a response object. When a matching registry definition is
 * given, it also takes the description, the type description and a typed parameter from it. Lombok
 * generates only getters, so the fields are set solely by the constructors. The no-argument
 * constructor leaves every field at its default.
 */
package com.valdador.pwfl.favourites.support.model;

import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.view.Definition;
import com.valdador.pwfl.favourites.view.Parameter;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * Model for {@link FavouriteElement}.
 * Returning Definition alongside FavouriteElement in one response.
 */
@Getter
public class FavouriteModel {

    private Long id;
    private Long set;
    private String name;
    private String type;
    private Parameter parameter;
    private boolean counted;
    private Integer position;
    private String description;
    private String typeDescription;
    private String displayNameMode;
    private boolean newWindow;
    private boolean hasInputVariables;
    private String inputVariables;

    public FavouriteModel() {
    }

    public FavouriteModel(FavouriteElement element, Definition definition) {
        Assert.notNull(element, "Favourite element must not be null");
        this.id = element.getId();
        // The element's set and display-name mode must be non-null, since both are dereferenced
        // here.
        this.set = element.getSet().getId();
        this.name = element.getName();
        this.type = element.getType();
        this.counted = element.isCounted();
        this.position = element.getPosition();
        this.displayNameMode = element.getDisplayNameMode().getValue();
        this.newWindow = element.isNewWindow();
        this.hasInputVariables = element.isHasInputVariables();
        this.inputVariables = element.getInputVariables();
        setParameter(element.getParameter(), definition);
        if (definition != null) {
            this.description = definition.getDescription();
            this.typeDescription = definition.getTypeDescription();
        }
    }

    /**
     * Prefers the definition's parameter template with the stored value applied. Without a
     * template, a non-blank value becomes a plain Parameter, and a blank or null value leaves
     * parameter null; for example, no definition and " " gives null.
     */
    private void setParameter(String value, Definition definition) {
        if (definition != null && definition.getParameter() != null) {
            parameter = definition.getParameter().withValue(value);
        } else if (StringUtils.isNotBlank(value)) {
            parameter = new Parameter(value);
        }
    }
}
