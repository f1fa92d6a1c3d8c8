/*
 * Mutable tile data for the most-used gadget, which can also be made through the Lombok builder.
 * The names listed for the constructor let property-based deserialisers bind arguments by name, so
 * their order must match the field order.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id","name","counted","newWindow","count","icon","tileColor","actionLink","actionMessage"})))
public class MostUsedTileDto {
    private Long id;
    private String name;
    private Boolean counted;
    private Boolean newWindow;
    private String count;
    private String icon;
    private String tileColor;
    private String actionLink;
    private String actionMessage;
}
