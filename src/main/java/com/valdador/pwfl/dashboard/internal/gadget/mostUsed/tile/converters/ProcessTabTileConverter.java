/*
 * Builds the tile for the list of processes that can be started. convert checks a partial right on
 * the process-create node of the workflow tree, then returns a tile with the pull-request icon,
 * blue colour and localized labels that links to ViewProcessesToStart.do. Failures surface as a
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
public class ProcessTabTileConverter extends TileConverterBase {

    /**
     * Injected message bean that supplies the name and the action caption.
     */
    @Autowired
    private MessageHelperBean messageHelperBean;

    @Override
    public MostUsedTileDto convert(MostUsed mostUsed) throws TileConversionException {
        try {
            // Same path as the per-process check in the create-process tile, minus the trailing
            // definition id, so this tests the create node itself.
            String rightPath = RightTreeBuilder.builder()
                    .system()
                    .workflow()
                    .processes()
                    .create()
                    .build();

            if (!hasPartialRight(rightPath)) {
                throw new TileConversionException("Użytkownik nie ma uprawnień do zakładki Moje procesy");
            }

            return MostUsedTileDto.builder()
                    .id(mostUsed.getId())
                    .name(messageHelperBean.getMessage("Procesy"))
                    .counted(false)
                    .newWindow(false)
                    .icon(DivanteIcon.GIT_PULL_REQUEST.getCode())
                    .tileColor(DivanteColor.BLUE.getCode())
                    .actionLink(getActionLink("/ViewProcessesToStart.do"))
                    .actionMessage(messageHelperBean.getMessage("Wejdz"))
                    .build();
        } catch (Exception e) {
            // Broad catch, so the missing-right exception above is rewrapped here as the cause.
            throw new TileConversionException("Nieznany błąd podczas tworzenia kafelka", e);
        }
    }

}
