package com.talrarex.util.menuitem;

import com.valdador.pwfl.administration.user.listener.MenuTabCacheCleaner;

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

	private static final Map<String, List<?>> TABS = new ConcurrentHashMap<>();

	@Override
	public void clear(String login) {
		TABS.remove(login);
	}

}
