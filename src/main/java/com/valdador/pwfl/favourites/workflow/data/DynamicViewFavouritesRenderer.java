/*
 * Renders a favourite or a tile gadget for a predefined process search view. The view is
 * identified by a process definition and a ProcessSearchViewType, both packed into the parameter.
 * A visibility call must come first, because initParameters parses the parameter into the
 * processDefinition and processSearchViewType fields that every other render method reads. The
 * name joins the translated process name with the translated view type. The count runs the view's
 * stored search form for the current user and reports its total, and the icon and colour are
 * picked per view type. Parsing and lookup errors are not caught here and propagate to the caller.
 */
package com.valdador.pwfl.favourites.workflow.data;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.favourites.support.UserHelper;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.favourites.view.support.FavouritesRendererSupport;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.AdvanceProcessSearchService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.dynamic.ProcessSearchViewService;
import com.valdador.pwfl.search.dynamic.ProcessSearchViewType;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;

public class DynamicViewFavouritesRenderer extends FavouritesRendererSupport {

    @Autowired
    private ProcessService processService;

    @Autowired
    private AdvanceProcessSearchService advanceProcessSearchService;

    @Autowired
    private UserHelper userHelper;

    @Autowired
    private ProcessSearchViewService processSearchViewService;

    /**
     * Set by initParameters and read by the name, count, icon, colour and path methods.
     */
    private ProcessSearchViewType processSearchViewType;

    private ProcessDefinition processDefinition;

    /**
     * Built once per instance with the locale that is current when the renderer is created, not
     * when renderName runs.
     */
    I18Nxpdl xpdlTransaltor = new I18Nxpdl(LocaleContextHolder.getLocale());

    @Override
    public boolean shouldRender() {
        initParameters(getFavourite().getParameter());
        return checkShouldRender();
    }

    @Override
    public boolean shouldTileGadgetRender() {
        initParameters(getTileDto().getParameter());
        return checkShouldRender();
    }

    /**
     * Parameter format: processDefinitionId;viewType
     */
    private void initParameters(String parameter) {
        // The -1 limit keeps trailing empty parts, so "p1;" yields ["p1", ""], and valueOf("")
        // then throws IllegalArgumentException; a parameter with no semicolon throws
        // ArrayIndexOutOfBoundsException when index 1 is read.
        String[] parameterArray = parameter.split(";", -1);
        processDefinition = processService.getProcessDefinition(parameterArray[0]);
        processSearchViewType = ProcessSearchViewType.valueOf(parameterArray[1]);
    }

    private boolean checkShouldRender() {
        return true;
    }

    @Override
    public String renderType() {
        return getMessageSource().getMessage("fav.dynamicview.type");
    }

    @Override
    public String renderTileGadgetType() {
        return renderType();
    }

    @Override
    public String renderName() {
        if (getFavourite().getDisplayNameMode() == DisplayNameMode.CUSTOM) {
            return super.renderName();
        }

        // The translation key is built from the definition's package id and process definition id,
        // and the silent lookup resolves it in the instance's locale.
        String translationKey = XpdlKey.forPackage(processDefinition.getPackageId())
                .forProcess(processDefinition.getProcessDefinitionId())
                .getKey();

        String translatedProcessName = xpdlTransaltor.getStringSilent(translationKey);
        // The message key is the enum name with a prefix; for example, FINISHED_ALL gives
        // ProcessSearchViewType_FINISHED_ALL.
        String processSearchVariableTypeTranslated = MessageHelper
                .getOptionalMessage("ProcessSearchViewType_" + processSearchViewType.name());

        // The result has the form "<process name> - <view type>", for example a translated process
        // name followed by the translated FINISHED_ALL label.
        return translatedProcessName + " - " + processSearchVariableTypeTranslated;
    }

    @Override
    public String renderDescription() {
        return getMessageSource().getMessage("fav.dynamicview.desc", new String[]{renderName()});
    }

    @Override
    public String renderTileGadgetDescription() {
        return renderDescription();
    }

    @Override
    public String renderCount() {
        // Finds the stored view for this process definition and view type and takes its search
        // form model as the criteria for the count.
        SearchFormModelDto searchFormModelDto = processSearchViewService
                .findViewForProcessDefIdAndType(processDefinition.getProcessDefinitionId(), processSearchViewType).get().getSearchFormModelDto();
        // The search runs as the current user, and only the total of the counted result is used,
        // returned as a decimal string.
        CountedResult<AdvanceSearchResult> result = advanceProcessSearchService.search(searchFormModelDto,
                userHelper.getUser().getUserName(), 0, 0, null, SortDirection.ASC, false);

        return String.valueOf(result.getTotal());
    }

    @Override
    public String renderTileGadgetCount() {
        return renderCount();
    }

    @Override
    public String renderIcon() {
        DivanteIcon divanteIcon;
        // FINISHED_ALL shows GLOBE and FINISHED_LAST_7_DAYS shows SEND; every other view type
        // falls to STAR.
        switch (processSearchViewType) {
            case FINISHED_ALL:
                divanteIcon = DivanteIcon.GLOBE;
                break;
            case FINISHED_LAST_7_DAYS:
                divanteIcon = DivanteIcon.SEND;
                break;
            default:
                divanteIcon = DivanteIcon.STAR;
                break;
        }

        return divanteIcon.getCode();
    }

    @Override
    public String renderTileGadgetIcon() {
        return renderIcon();
    }

    @Override
    public String renderTileColor() {
        DivanteColor divanteColor;

        // Colours follow the same split as the icons: ORANGE, then GREEN, then BLUE for all other
        // types.
        switch (processSearchViewType) {
            case FINISHED_ALL:
                divanteColor = DivanteColor.ORANGE;
                break;
            case FINISHED_LAST_7_DAYS:
                divanteColor = DivanteColor.GREEN;
                break;
            default:
                divanteColor = DivanteColor.BLUE;
                break;
        }
        return divanteColor.getCode();
    }

    @Override
    public String renderTileGadgetColor() {
        return renderTileColor();
    }

    @Override
    public String renderAction() {
        return this.getAnchor(getPath(), getMessageSource().getMessage("Wejdz"), getFavourite().isNewWindow());
    }

    @Override
    public String renderTileGadgetAction() {
        return this.getAnchor(getPath(), getMessageSource().getMessage("Wejdz"), getTileDto().getNewWindow());
    }

    private String getPath() {
        // For example, definition id "p1" with FINISHED_ALL gives
        // ProcessSearchView.do?processDefId=p1&viewType=FINISHED_ALL.
        return String.format("ProcessSearchView.do?processDefId=%s&viewType=%s", processDefinition.getProcessDefinitionId(), processSearchViewType.name());
    }
}
