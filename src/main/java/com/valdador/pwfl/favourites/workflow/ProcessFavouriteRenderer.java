/*
 * Renders a favourite or tile gadget that starts one particular workflow process. Each
 * should-render method looks up the process definition named by its parameter, stores it in a
 * field, and then requires the full create right for that process. Name, description, icon and
 * colour all read the stored definition, so a successful should-render call has to come first.
 * Translated names come from the XPDL message key built from the package and process ids, while
 * icon and colour come from per-process data with fixed fallbacks. Actions link to
 * CreateProcess.do, which redirects back to UserDashboard.do.
 */
package com.valdador.pwfl.favourites.workflow;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.support.UserHelper;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.favourites.util.ProcessUtils;
import com.valdador.pwfl.favourites.view.support.FavouritesRendererSupport;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;

public class ProcessFavouriteRenderer extends FavouritesRendererSupport {

    @Autowired
    private ProcessService processService;

    @Autowired
    private UserHelper userHelper;

    @Autowired
    private ProcessDataService processDataService;

    /**
     * Created with the locale current when the instance is constructed, so every name and
     * description from this instance uses that locale.
     */
    private I18Nxpdl xpdlMessages = new I18Nxpdl(LocaleContextHolder.getLocale());

    /**
     * Set by both should-render methods, and left null when the lookup finds no process.
     */
    ProcessDefinition processDefinition;

    @Override
    public String renderName() {
        FavouriteElement element = getFavourite();
        // In LEGACY mode, a stored name equal to the process's original name counts as default and
        // is replaced by the translated name; any other stored name is kept as the user's own.
        if (element.getDisplayNameMode() == DisplayNameMode.LEGACY) {
            String name = super.renderName();
            String originalName = ProcessUtils.getOriginalProcessName(processDefinition.getProcessDefinitionId(), processDefinition.getPackageId());
            if (name.equals(originalName)) {
                String key = XpdlKey.forPackage(processDefinition.getPackageId())
                        .forProcess(processDefinition.getProcessDefinitionId()).getKey();
                return xpdlMessages.getStringSilent(key);
            } else {
                return name;
            }
        }
        // CUSTOM always keeps the stored name. Any other mode falls through to the translated
        // process name.
        if (element.getDisplayNameMode() == DisplayNameMode.CUSTOM) {
            return super.renderName();
        }
        String key = XpdlKey.forPackage(processDefinition.getPackageId())
                .forProcess(processDefinition.getProcessDefinitionId()).getKey();
        return xpdlMessages.getStringSilent(key);
    }

    @Override
    public String renderTileGadgetName() {
        // Tiles decide by their hasCustomName flag instead of a display-name mode.
        if (getTileDto().isHasCustomName()) {
            return super.renderTileGadgetName();
        }
        String key = XpdlKey.forPackage(processDefinition.getPackageId())
                .forProcess(processDefinition.getProcessDefinitionId()).getKey();
        return xpdlMessages.getStringSilent(key);
    }

    @Override
    public boolean shouldRender() {
        processDefinition = processService.getProcessDefinition(getFavourite().getParameter());
        if (processDefinition == null) {
            logger.debug("Process [{}] does not exists. Favourite will not be rendered", getFavourite().getParameter());
            return false;
        }
        // Builds the path system, workflow, processes, create and then the process id; hasRight
        // checks that exact node, unlike the partial check in the plural renderer.
        String rightLevel = RightTreeBuilder.builder()
                .system().workflow().processes().create()
                .custom(processDefinition.getProcessDefinitionId())
                .build();
        return userHelper.hasRight(rightLevel);
    }

    @Override
    public boolean shouldTileGadgetRender() {
        // Same lookup and right check as shouldRender, but uses the tile's parameter, and the
        // debug message refers to the tile.
        processDefinition = processService.getProcessDefinition(getTileDto().getParameter());
        if (processDefinition == null) {
            logger.debug("Process [{}] does not exists. Tile will not be rendered", getTileDto().getParameter());
            return false;
        }
        String rightLevel = RightTreeBuilder.builder()
                .system().workflow().processes().create()
                .custom(processDefinition.getProcessDefinitionId())
                .build();
        return userHelper.hasRight(rightLevel);
    }

    @Override
    public String renderType() {
        return getMessageSource().getMessage("fav.process.type");
    }

    @Override
    public String renderTileGadgetType() {
        return renderType();
    }

    @Override
    public String renderDescription() {
        String key = XpdlKey.forPackage(processDefinition.getPackageId())
                .forProcess(processDefinition.getProcessDefinitionId()).getKey();
        // The translated name is wrapped in bold tags before it is inserted as the only argument
        // of the description template.
        String name = "<b>" + xpdlMessages.getStringSilent(key) + "</b>";
        return getMessageSource().getMessage("fav.process.desc", new String[]{name});
    }

    @Override
    public String renderTileGadgetDescription() {
        return renderDescription();
    }

    @Override
    public String renderIcon() {
        // Reads the "icon" process-data entry with a null second argument; a null or blank value
        // falls back to the pull-request icon.
        String icon = processDataService.getProcessData(processDefinition.getProcessDefinitionId(), null, "icon");
        return StringUtils.isNotBlank(icon) ? icon : DivanteIcon.GIT_PULL_REQUEST.getCode();
    }

    @Override
    public String renderTileGadgetIcon() {
        return renderIcon();
    }

    @Override
    public String renderTileColor() {
        // Same lookup for the "iconColor" entry, falling back to blue.
        String color = processDataService.getProcessData(processDefinition.getProcessDefinitionId(), null, "iconColor");
        return StringUtils.isNotBlank(color) ? color : DivanteColor.BLUE.getCode();
    }

    @Override
    public String renderTileGadgetColor() {
        return renderTileColor();
    }

    @Override
    public String renderAction() {
        // Uses the raw parameter rather than the stored definition. For example, parameter "p1"
        // gives "CreateProcess.do?processId=p1&redirect=UserDashboard.do".
        StringBuilder url = new StringBuilder("CreateProcess.do")
                .append("?processId=")
                .append(getFavourite().getParameter())
                .append("&redirect=UserDashboard.do");
        // Only favourites with input variables pass their own id. With id 7, for example,
        // "&favouriteElementId=7" is appended.
        if (getFavourite().isHasInputVariables()) {
            url.append("&favouriteElementId=").append(getFavourite().getId());
        }
        // The label is the literal "Utwórz" rather than a message from getMessageSource.
        return getAnchor(
                url.toString(),
                "Utwórz",
                getFavourite().isNewWindow());
    }

    @Override
    public String renderTileGadgetAction() {
        StringBuilder url = new StringBuilder("CreateProcess.do")
                .append("?processId=")
                .append(getTileDto().getParameter())
                .append("&redirect=UserDashboard.do");
        // Tiles with input variables pass their gadget id instead, and system tiles also add a
        // flag. For example, gadget 12 on a system tile appends "&gadgetId=12&system=true".
        if (getTileDto().isHasInputVariables()) {
            url.append("&gadgetId=").append(getTileDto().getGadgetId());
            if (getTileDto().isSystem()) {
                url.append("&system=true");
            }
        }
        return getAnchor(
                url.toString(),
                "Utwórz",
                getTileDto().getNewWindow());
    }
}
