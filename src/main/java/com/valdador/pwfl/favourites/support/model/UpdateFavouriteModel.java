/*
 * Carries the favourite fields supplied for an update, with getters only. Parameter is a raw
 * string, and displayNameMode must equal a DisplayNameMode constant name to be converted.
 */
package com.valdador.pwfl.favourites.support.model;

import lombok.Getter;

@Getter
public class UpdateFavouriteModel {
    private Long id;
    private Long set;
    private String name;
    private String type;
    private String parameter;
    private boolean counted;
    private Integer position;
    private String description;
    private String typeDescription;
    private String displayNameMode;
    private boolean newWindow;
    private boolean hasInputVariables;
    private String inputVariables;
}
