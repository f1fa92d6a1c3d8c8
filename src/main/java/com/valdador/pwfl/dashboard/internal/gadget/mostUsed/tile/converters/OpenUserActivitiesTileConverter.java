/*
 * Builds the tile for the user's work list. convert has no rights check and no injected services:
 * it reads its labels through the static MessageHelper and uses a fixed star icon and blue colour.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.converters;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.MostUsedTileDto;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.TileConverterBase;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import org.springframework.stereotype.Component;

@Component
public class OpenUserActivitiesTileConverter extends TileConverterBase {

    @Override
    public MostUsedTileDto convert(MostUsed mostUsed) {
        return MostUsedTileDto.builder()
                .id(mostUsed.getId())
                .name(MessageHelper.getMessage("Skrzynka_zadan"))
                .counted(false)
                .newWindow(false)
                .icon(DivanteIcon.STAR.getCode())
                .tileColor(DivanteColor.BLUE.getCode())
                .actionLink(getActionLink("/ShowWorkListAction.do"))
                .actionMessage(MessageHelper.getMessage("Wejdz"))
                .build();
    }
}
