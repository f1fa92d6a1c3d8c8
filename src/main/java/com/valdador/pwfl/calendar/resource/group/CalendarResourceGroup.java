/*
 * Plain data holder for a resource group, with its parent referenced by id and translated texts
 * beside the base ones.
 */
package com.valdador.pwfl.calendar.resource.group;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CalendarResourceGroup {

    private Long id;
    private String name;
    private String description;
    private Long parentResourceGroupId;
    private String translatedName;
    private String translatedDescription;

}
