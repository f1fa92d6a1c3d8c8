package com.talrarex.util.menuitem;

import com.talrarex.util.MenuData;
import com.valdador.plugin.framework.defaultView.DefaultView;
import com.valdador.plugin.framework.defaultView.DefaultViewProvider;
import com.valdador.plugin.framework.defaultView.DefaultViewProviderRegistry;
import com.valdador.pwfl.administration.user.listener.MenuTabCacheCleaner;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Menu tabs per login (ShowMenuAction's menu); a change of the user (UserChangeListener) drops
 * the login's tabs so they are built again.
 */
@Component
public class MenuTabCache implements MenuTabCacheCleaner {

	private static final Map<String, List<MenuData>> TABS = new ConcurrentHashMap<>();

	/**
	 * The login's tabs: the top-level views it may open (the default view providers' entries of
	 * level 0, each provider checking the login's rights), built on first use.
	 */
	public static List<MenuData> get(String login) {
		return TABS.computeIfAbsent(login, MenuTabCache::build);
	}

	private static List<MenuData> build(String login) {
		List<MenuData> tabs = new ArrayList<>();
		for (DefaultViewProvider provider : SpringContext.getBean(DefaultViewProviderRegistry.class).getAll()) {
			for (DefaultView view : provider.getDefaultViewsForUser(login)) {
				if (view.level() == 0) {
					tabs.add(new MenuData(view.id(), view.url(), view.name(), view.order(), null));
				}
			}
		}
		return tabs;
	}

	@Override
	public void clear(String login) {
		TABS.remove(login);
	}

}
