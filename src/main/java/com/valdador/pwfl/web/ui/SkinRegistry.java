/*
 * Looks up UI skins among the Skin beans Spring injects by matching each bean's key. A compact
 * variant is found by appending "-compact" to the requested name. The full listing leaves compact
 * skins out, and the default is whichever bean is qualified as "pwflBlue".
 */
package com.valdador.pwfl.web.ui;

import com.valdador.pwfl.web.ui.skin.Skin;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class SkinRegistry {

	@Autowired
	private List<Skin> skins;
	
	@Autowired
	@Qualifier("pwflBlue")
	private Skin defaultSkin;
	
	public Skin getSkin(String skinName, boolean compactTemplate) {
		Assert.notEmpty(skins, "There's no registered skins");
		// For example, skinName "x" with compactTemplate true searches for key "x-compact", and
		// the first bean in list order with exactly that key is returned.
		String name = (compactTemplate) ? skinName + "-compact" : skinName;
		for (Skin skin: skins) {
			if (skin.getKey().equals(name)) {
				return skin;
			}
		}
		// An unmatched name yields null; the default skin is not substituted here.
		return null;
	}
	
	public List<Skin> getAllSkins() {
		Assert.notEmpty(skins, "There's no registered skins");
		return skins.stream().filter(s-> ! s.isCompact()).collect(Collectors.toList());
	}
	
	public Skin getDefaultSkin() {
		return defaultSkin;
	}

}
