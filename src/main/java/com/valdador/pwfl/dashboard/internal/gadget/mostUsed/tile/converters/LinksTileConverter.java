/*
 * Builds the document-links tile. convert requires a partial right on the links node under the
 * system archive and returns a tile that opens the archive views page on its DOCUMENT_LINKS tab.
 * Labels come from the injected message bean, while the icon and colour are fixed. Any failure
 * surfaces as a TileConversionException.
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

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor_ = @Autowired)
public class LinksTileConverter extends TileConverterBase {

    private final MessageHelperBean messageHelperBean;

    @Override
    public MostUsedTileDto convert(MostUsed mostUsed) throws TileConversionException {
        try {
            String rightPath = RightTreeBuilder.builder()
                    .system()
                    .archive()
                    .links()
                    .build();

            if (!hasPartialRight(rightPath)) {
                throw new TileConversionException("Użytkownik nie ma uprawnień do zestawów dokumentów");
            }

            return MostUsedTileDto.builder()
                    .id(mostUsed.getId())
                    .name(messageHelperBean.getMessage("Zestawy_dokumentow"))
                    .counted(false)
                    .newWindow(false)
                    .icon(DivanteIcon.DOCUMENT2.getCode())
                    .tileColor(DivanteColor.BLUE.getCode())
                    .actionLink(getActionLink("/ShowArchiveViews.do?tab=DOCUMENT_LINKS"))
                    .actionMessage(messageHelperBean.getMessage("Wejdz"))
                    .build();
        } catch (Exception e) {
            // Also catches the missing-right exception from above and wraps it as this one's
            // cause.
            throw new TileConversionException("Nieznany błąd podczas tworzenia kafelka", e);
        }
    }

}
