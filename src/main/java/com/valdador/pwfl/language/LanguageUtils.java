package com.valdador.pwfl.language;

import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Utils for getting strings from language definitions depending on chosen language.
 */
public class LanguageUtils {

	/**
	 * Localize activity state. This function should be used while retrieving activity state
	 * from Java API (e.g. <code>WorkflowProcess.getAttributeValue("ACTIVITY_STATE")</code>.
	 * 
	 * @param iState activity state, Java API IDs (e.g. 1000001)
	 * @param bIsProcess whether the state belongs to a process
	 * @return localized activity state depending on chosen language
	 */
	public static String changeStateName(int iState, boolean bIsProcess) {
		
		String stateName = "";
		
		switch (iState) 
		{
			case 1000001: 
				stateName="open.running"; 
				break;
			case 1000003: 
				stateName="open.not_running.not_started"; 
				break;
			case 1000005: 
				stateName="open.not_running.suspended"; 
				break;
			case 1000007: 
				stateName="closed.completed"; 
				break;
			case 1000009: 
				stateName="closed.terminated"; 
				break;
			case 1000011: 
				stateName="closed.aborted"; 
				break;							
		}
			
		return changeStateName(stateName, bIsProcess);
	}
	
	/**
	 * Localize activity state. This function should be used for localization
	 * of <b>State</b> attribute from various tables in Sun Bundle.
	 * 
	 * @param sState activity state, language definition key (e.g. open.running)
	 * @param bIsProcess whether the state belongs to a process
	 * @return localized activity state depending on chosen language
	 */
	public static String changeStateName(String sState, boolean bIsProcess) {
		
		I18N oMessage = new I18N(LocaleContextHolder.getLocale());
		String sRet = sState;
		
		if(bIsProcess) {
			if (sState.compareToIgnoreCase("open.running") == 0) 
				sRet=oMessage.getString("Uruchomiony");
			
			if (sState.compareToIgnoreCase("open.not_running.not_started") == 0)
				sRet=oMessage.getString("Oczekujacy_na_uruchomienie");
				
			if (sState.compareToIgnoreCase("open.not_running.suspended") == 0) 
				sRet=oMessage.getString("Zawieszony");
				
			if (sState.compareToIgnoreCase("closed.completed") == 0) 
				sRet=oMessage.getString("Zakonczony");
				
			if (sState.compareToIgnoreCase("closed.terminated") == 0) 
				sRet=oMessage.getString("Przerwany");
				
			if (sState.compareToIgnoreCase("closed.aborted") == 0) 
				sRet=oMessage.getString("Anulowany");
	
		} else {
			if (sState.compareToIgnoreCase("open.running") == 0) 
				sRet=oMessage.getString("Uruchomione");
				
			if (sState.compareToIgnoreCase("open.not_running.not_started") == 0) 
				sRet=oMessage.getString("Oczekujace_na_uruchomienie");
				
			if (sState.compareToIgnoreCase("open.not_running.suspended") == 0) 
				sRet=oMessage.getString("Zawieszone");
				
			if (sState.compareToIgnoreCase("closed.completed") == 0) 
				sRet=oMessage.getString("Zakonczone");
				
			if (sState.compareToIgnoreCase("closed.terminated") == 0) 
				sRet=oMessage.getString("Przerwane");
				
			if (sState.compareToIgnoreCase("closed.aborted") == 0) 
				sRet=oMessage.getString("Anulowane");
		}
		return sRet;
	}

	public static String getProcessName(String processName, String processDefId) {
		I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
		return getProcessName(xpdl, processName, processDefId);
	}

	public static String getProcessName(I18Nxpdl xpdl, String processName, String processDefId) {

		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
		if (processName.contains("process_name_mask")) {
			String mainPart = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processDefId).forProcessNameMask().getKey());
			return processName.replace("process_name_mask", mainPart);
		}
		return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processDefId).getKey());
	}
}
