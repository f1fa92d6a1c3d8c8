/*
 * Turns a most-used entry that names a saved search view into a tile for that view. convert loads
 * the view by the entry's param and asks the view rights service whether the current user may see
 * it. It then builds the tile from the view's own translated name, icon and colour. Only two
 * exception types are caught and translated, so the missing-right exception leaves unwrapped.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.converters;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.MostUsedTileDto;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.TileConversionException;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.TileConverterBase;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.view.service.viewRights.ViewRightsService;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ViewTileConverter extends TileConverterBase {

    @Autowired
    private ViewService viewService;
    @Autowired
    private ViewRightsService viewRightsService;

    @Override
    public MostUsedTileDto convert(MostUsed mostUsed) throws TileConversionException {
        try {
            ViewDto viewDto = viewService.getUserSearchView(mostUsed.getParam());

            // The view id is passed as a string, together with the owner's username and the
            // current user's name from the base class.
            if (!viewRightsService.hasRightsToView(viewDto.getId().toString(), viewDto.getOwnerUsername(), getUserName())) {
                throw new TileConversionException("Brak uprawnień do widoku o id [" + mostUsed.getParam() + "]");
            }

            return MostUsedTileDto.builder()
                    .id(mostUsed.getId())
                    .name(viewDto.getTranslatedName())
                    .counted(false)
                    .newWindow(false)
                    .icon(viewDto.getIconName())
                    .tileColor(viewDto.getIconColor())
                    .actionLink(getActionLink("/AdvanceProcessSearchView.do?viewId=" + mostUsed.getParam() + "&searchId=" + UUID.randomUUID()))
                    .actionMessage(MessageHelper.getMessage("Wejdz"))
                    .build();
        } catch (NumberFormatException e) {
            // Raised while the param is used to look up the view, and reported as a bad parameter.
            throw new TileConversionException("Błędny parametr [" + mostUsed.getParam() + "]", e);
        } catch (ViewDoesNotExistException e) {
            throw new TileConversionException("Widok o id [" + mostUsed.getParam() + "] nie istnieje", e);
        }
    }
}
