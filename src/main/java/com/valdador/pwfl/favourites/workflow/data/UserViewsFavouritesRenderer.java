/*
 * Supplies the texts, icon, count and link for the favourite tile that leads to the user's saved
 * search views, with labels read from the message source. Each tile-gadget method either delegates
 * to its plain counterpart or returns the same value, so both renderings stay in step. Only the
 * action differs: it takes its new-window flag from the favourite or from the tile DTO. The count
 * is recomputed on every call by querying the current user's private and public views.
 */
package com.valdador.pwfl.favourites.workflow.data;

import static com.valdador.pwfl.favourites.workflow.support.UrlMapping.MYVIEWS;

import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.support.UserHelper;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.favourites.view.support.FavouritesRendererSupport;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class UserViewsFavouritesRenderer extends FavouritesRendererSupport {
	
	@Autowired
	private UserHelper userHelper;

	@Override
	public String renderName() {
		FavouriteElement favourite = getFavourite();
		// In SYSTEM mode the fixed localized label replaces whatever name the favourite carries;
		// any other mode falls back to the inherited name.
		if (favourite.getDisplayNameMode() == DisplayNameMode.SYSTEM) {
			return getMessageSource().getMessage("fav.myviews.name");
		}
		
		return super.renderName();
	}
	
	@Override
	public boolean shouldRender() {
		return true;
	}
	
	@Override
	public boolean shouldTileGadgetRender() {
		return true;
	}

	@Override
	public String renderType() {
		return getMessageSource().getMessage("fav.myviews.type");
	}	
	
	@Override
	public String renderTileGadgetType() {
		return renderType();
	}

	@Override
	public String renderDescription() {
		return getMessageSource().getMessage("fav.myviews.desc");
	}	
	
	@Override
	public String renderTileGadgetDescription() {
		return renderDescription();
	}

	@Override
	public String renderCount() {
		String user = userHelper.getUser().getUserName();
		List<UserSearchViewTable> userViews = CoreTools.getAllUserSearchViewsForUserWithType(user, "private");
		// The public views are appended to the list returned for the private query, so the merged
		// list may hold one view twice.
		userViews.addAll(CoreTools.getAllUserSearchViewsForUserWithType(user, "public"));
		
        // A view may be returned by both queries; count each id only once
        Set<Long> uniqueIds = new HashSet<>();
        // HashSet.add returns false for an id already seen, which drops the repeat: private ids 1
        // and 2 plus public ids 2 and 3 give four entries, three kept, and the count "3".
        List<UserSearchViewTable> filteredList = userViews.stream().filter(userSearchViewTable -> uniqueIds.add(userSearchViewTable.getId())).collect(Collectors.toList());
		return String.valueOf(filteredList.size());
	}	
	
	@Override
	public String renderTileGadgetCount() {
		return renderCount();
	}
	
	@Override
	public String renderIcon() {
        return DivanteIcon.WINDOWS.getCode();
	}
	
	@Override
	public String renderTileGadgetIcon() {
		return renderIcon();
	}
	
	@Override
	public String renderTileColor() {
		return null;
	}
	
	@Override
	public String renderTileGadgetColor() {
		return null;
	}

	@Override
	public String renderAction() {
		return getAnchor(MYVIEWS, getMessageSource().getMessage("Wejdz"), getFavourite().isNewWindow());
	}
	
	@Override
	public String renderTileGadgetAction() {
		// Same target as renderAction, but the new-window choice comes from the tile DTO rather
		// than from the favourite.
		return getAnchor(MYVIEWS, getMessageSource().getMessage("Wejdz"), getTileDto().getNewWindow());
	}
}
