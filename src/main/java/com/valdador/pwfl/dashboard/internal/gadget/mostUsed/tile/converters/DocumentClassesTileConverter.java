/*
 * Builds the document-classes tile. convert requires a partial right on the docClasses node under
 * the system archive, then returns a tile with a fixed document icon, blue colour and localized
 * labels. Every failure, the missing right included, reaches the caller as a
 * TileConversionException.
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
public class DocumentClassesTileConverter extends TileConverterBase {

    /**
     * Source of the localized name and the action caption.
     */
    @Autowired
    private MessageHelperBean messageHelperBean;

    @Override
    public MostUsedTileDto convert(MostUsed mostUsed) throws TileConversionException {
        try {
            // One level deeper than the archive tile's path: system, archive, then docClasses.
            String rightPath = RightTreeBuilder.builder()
                    .system()
                    .archive()
                    .docClasses()
                    .build();

            if (!hasPartialRight(rightPath)) {
                throw new TileConversionException("Użytkownik nie ma uprawnień do klas dokumentów");
            }

            return MostUsedTileDto.builder()
                    .id(mostUsed.getId())
                    .name(messageHelperBean.getMessage("Klasy_dokumentow"))
                    .counted(false)
                    .newWindow(false)
                    .icon(DivanteIcon.DOCUMENT2.getCode())
                    .tileColor(DivanteColor.BLUE.getCode())
                    .actionLink(getActionLink("/ShowArchiveViews.do"))
                    .actionMessage(messageHelperBean.getMessage("Wejdz"))
                    .build();
        } catch (Exception e) {
            // Catch-all, so the missing-right exception above is rewrapped here as the cause.
            throw new TileConversionException("Nieznany błąd podczas tworzenia kafelka", e);
        }
    }
}
