/*
 * Builds an XpdlKey that starts at the package and is narrowed to a process and then an activity.
 * It looks the key up in an I18Nxpdl built for the current thread's locale.
 */
package com.valdador.pwfl.i18n.xpdl;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Przetlumaczone (w jezyku biezacego zadania) nazwy elementow definicji procesow; gdy tlumaczenia
 * brak, zwracany jest identyfikator elementu.
 */
public class PackageTranslationHelper {

	private PackageTranslationHelper() {
	}

	public static String getPackageName(String packageId) {
		return translator().getStringWithDefault(XpdlKey.forPackage(packageId).getKey(), packageId);
	}

	public static String getProcessName(String packageId, String processDefId) {
		return translator().getStringWithDefault(XpdlKey.forPackage(packageId).forProcess(processDefId).getKey(),
				processDefId);
	}

	/**
	 * Uses the key from getKeyDesc rather than getKey, and passes null as the default, so a
	 * missing description gives null instead of an id.
	 */
	public static String getProcessDescription(String packageId, String processDefId) {
		return translator().getStringWithDefault(XpdlKey.forPackage(packageId).forProcess(processDefId).getKeyDesc(),
				null);
	}

	public static String getActivityName(String packageId, String processDefId, String activityDefId) {
		return translator().getStringWithDefault(
				XpdlKey.forPackage(packageId).forProcess(processDefId).forActivity(activityDefId).getKey(), activityDefId);
	}

	/**
	 * Built anew for each lookup, so every call uses whatever locale LocaleContextHolder holds at
	 * that moment.
	 */
	private static I18Nxpdl translator() {
		return new I18Nxpdl(LocaleContextHolder.getLocale());
	}
}
