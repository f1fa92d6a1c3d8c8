/*
 * Builds the dashboard tile for the archive entry of a most-used list. convert checks the current
 * user's right on the system archive node and, only when that right is at least partially held,
 * returns a tile DTO with a fixed icon and colour, localized labels and a link to the archive
 * views page. Any failure, including the missing-right case, leaves as a TileConversionException.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.converters;

import com.talrarex.database.authorization.RightTreeBuilder;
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
public class ArchiveTileConverter extends TileConverterBase {

    /**
     * Resolves the localized tile name and the action caption from message keys.
     */
    @Autowired
    private MessageHelperBean messageHelperBean;

    @Override
    public MostUsedTileDto convert(MostUsed mostUsed) throws TileConversionException {
        try {
            // Right path for the archive node, built as system, then archive.
            String rightPath = RightTreeBuilder.builder()
                    .system()
                    .archive()
                    .build();

            if (!hasPartialRight(rightPath)) {
                throw new TileConversionException("Użytkownik nie ma uprawnień do archiwum");
            }

            return MostUsedTileDto.builder()
                    .id(mostUsed.getId())
                    .name(messageHelperBean.getMessage("Archiwum"))
                    .counted(false)
                    .newWindow(false)
                    .icon(DivanteIcon.DOCUMENT2.getCode())
                    .tileColor(DivanteColor.BLUE.getCode())
                    .actionLink(getActionLink("/ShowArchiveViews.do"))
                    .actionMessage(messageHelperBean.getMessage("Wejdz"))
                    .build();
        } catch (Exception e) {
            // Catches every exception, so the missing-right TileConversionException thrown above
            // is also rewrapped here, as the cause of this generic one.
            throw new TileConversionException("Nieznany błąd podczas tworzenia kafelka", e);
        }
    }
}
