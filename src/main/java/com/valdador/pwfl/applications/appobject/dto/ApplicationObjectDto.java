/*
 * Lombok data object for transferring an application object, with the icon name and colour as
 * plain strings and the form label layout as an enum.
 */
package com.valdador.pwfl.applications.appobject.dto;

import com.valdador.pwfl.applications.appobject.enums.FormLabelLayout;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Obiekt aplikacji; owningApplicationId null oznacza obiekt wspoldzielony.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ApplicationObjectDto {

    private Long id;
    private String name;
    private String description;
    private String iconName;
    private String iconColor;
    private Long owningApplicationId;
    /**
     * Boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean showOnObjectList;
    private Integer formCreatorGridRows;
    private FormLabelLayout labelLayout;

}
