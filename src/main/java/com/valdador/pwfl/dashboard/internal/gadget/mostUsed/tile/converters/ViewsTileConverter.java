/*
 * Builds the tile for the views page. convert performs no rights check and returns a tile with the
 * windows icon, blue colour and localized labels that links to WorkflowViews.do.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.converters;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.MostUsedTileDto;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.TileConversionException;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.TileConverterBase;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ViewsTileConverter extends TileConverterBase {

    /**
     * Message bean that supplies the name and the action caption.
     */
    @Autowired
    private MessageHelperBean messageHelperBean;

    @Override
    public MostUsedTileDto convert(MostUsed mostUsed) throws TileConversionException {
        try {
            // No rights gate comes before the builder, so this tile is produced for every entry
            // passed in.
            return MostUsedTileDto.builder()
                    .id(mostUsed.getId())
                    .name(messageHelperBean.getMessage("Widoki"))
                    .counted(false)
                    .newWindow(false)
                    .icon(DivanteIcon.WINDOWS.getCode())
                    .tileColor(DivanteColor.BLUE.getCode())
                    .actionLink(getActionLink("/WorkflowViews.do"))
                    .actionMessage(messageHelperBean.getMessage("Wejdz"))
                    .build();
        } catch (Exception e) {
            // Any runtime failure while building the tile, such as during message lookup, is
            // wrapped with a generic message and the original cause.
            throw new TileConversionException("Nieznany błąd podczas tworzenia kafelka", e);
        }
    }
}
