/*
 * Turns a most-used entry that names a process definition into a tile that starts that process.
 * convert looks up the definition by the entry's param and checks the user's partial right on the
 * create node for that definition. It then reads an optional icon and colour from process data and
 * takes the tile name from the process's XPDL translation key. The same param feeds the definition
 * lookup, both process-data reads and the CreateProcess.do link.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.converters;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.MostUsedTileDto;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.TileConversionException;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.TileConverterBase;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreateProcessTileConverter extends TileConverterBase {

    @Autowired
    private ProcessService processService;

    @Autowired
    private ProcessDataService processDataService;

    @Override
    public MostUsedTileDto convert(MostUsed mostUsed) throws TileConversionException {
        try {
            // A new translator is made on each call and is used only to resolve the tile name
            // below.
            I18Nxpdl i18Nxpdl = new I18Nxpdl();

            ProcessDefinition processDefinition = processService.getProcessDefinition(mostUsed.getParam());
            // An unknown id ends the conversion here, and the catch below wraps this exception as
            // well.
            if (processDefinition == null) {
                throw new TileConversionException("Proces o id [" + mostUsed.getParam() + "] nie istnieje");
            }

            // The path ends with the definition's own id, so the right is checked per process, not
            // for process creation as a whole.
            String rightPath = RightTreeBuilder.builder()
                    .system()
                    .workflow()
                    .processes()
                    .create()
                    .custom(processDefinition.getProcessDefinitionId())
                    .build();

            if (!hasPartialRight(rightPath)) {
                throw new TileConversionException("Brak uprawnień do procesu o id [" + mostUsed.getParam() + "]");
            }

            // The second argument is passed as null, and a blank or missing result here falls back
            // to a default below.
            String icon = processDataService.getProcessData(mostUsed.getParam(), null, "icon");
            String iconColor = processDataService.getProcessData(mostUsed.getParam(), null, "iconColor");

            // Translation key built from the package id, then the process definition id.
            String key = XpdlKey.forPackage(processDefinition.getPackageId())
                    .forProcess(processDefinition.getProcessDefinitionId())
                    .getKey();

            return MostUsedTileDto.builder()
                    .id(mostUsed.getId())
                    .name(i18Nxpdl.getStringSilent(key))
                    .counted(false)
                    .newWindow(false)
                    .icon(StringUtils.isBlank(icon) ? DivanteIcon.GIT_PULL_REQUEST.getCode() : icon)
                    .tileColor(StringUtils.isBlank(iconColor) ? DivanteColor.BLUE.getCode() : iconColor)
                    .actionLink(getActionLink("/CreateProcess.do?processId=" + mostUsed.getParam()))
                    .actionMessage(MessageHelper.getMessage("workflow.createprocess.name"))
                    .build();
        } catch (Exception e) {
            throw new TileConversionException("Nieznany błąd podczas tworzenia kafelka", e);
        }
    }

}
