package com.valdador.pwfl.web.ui.skin;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A look of the user interface that a user can choose: its key, the path of its style sheets and
 * whether it is the compact variant (key ending in "-compact"). The skins are beans of the
 * application context (spring/applicationContext.xml); SkinRegistry collects them.
 */
@Getter
@AllArgsConstructor
public class Skin {

	private final String key;

	private final String path;

	public boolean isCompact() {
		return key.endsWith("-compact");
	}
}
