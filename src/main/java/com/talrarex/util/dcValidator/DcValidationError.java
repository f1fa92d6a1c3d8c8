/*
 * Builds localized HTML error text for a data chooser that failed validation, and can also name a
 * mapped variable whose wrong value blocked verification. Both public message methods look up the
 * package of the given process definition and render the data chooser's field label in bold. They
 * then pass that fragment to the private getMessage, which adds one of two endings depending on
 * whether a mapping variable id was set.
 */
package com.talrarex.util.dcValidator;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.i18n.MessageHelper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

public class DcValidationError {

	private final String datachooserId;
	/**
	 * Null when built with the one-argument constructor; a null or empty id selects the generic
	 * invalid-value ending in getMessage.
	 */
	private final String mappingVariableId;
	
	public DcValidationError(String datachooserId) {
		this.datachooserId = datachooserId;
		this.mappingVariableId = null;
	}

	public DcValidationError(String datachooserId, String mappingVariableId) {
		this.mappingVariableId = mappingVariableId;
		this.datachooserId = datachooserId;
	}
	
	public String getMessage(String procDefId) {

		I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
		XpdlPackageManager xpdlMgr = XpdlPackageManager.getInstance();
		
		String packageId = xpdlMgr.getPackageIdByProcessDefinitionId(procDefId);
		// The label is resolved as a data field of this process in the XPDL translations, using
		// the locale held by LocaleContextHolder.
		String datachooserPart = "<b>" + xpdl.getString(XpdlKey.forPackage(packageId)
				.forProcess(procDefId).forDataField(datachooserId).getKey()) + "</b>";
		
		return getMessage(procDefId, datachooserPart, xpdl);
	}
	
	public String getVariableSetMessage(String procDefId, String variableSetTitle, String rowNr) {

		I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
		XpdlPackageManager xpdlMgr = XpdlPackageManager.getInstance();
		
		String packageId = xpdlMgr.getPackageIdByProcessDefinitionId(procDefId);
		String datachooserPart = "<b>" + xpdl.getString(XpdlKey.forPackage(packageId)
			.forProcess(procDefId).forDataField(datachooserId).getKey()) + "</b> ";
		if (!StringUtils.isEmpty(variableSetTitle)) {
			datachooserPart += MessageHelper.getMessage("w_tabelce_dynamicznej") + " <b>" + variableSetTitle + "</b> ";
		}
		// rowNr is a zero-based index given as text and must parse as an integer. It is shown
		// one-based, so "2" renders as <b>3</b>.
		datachooserPart += MessageHelper.getMessage("w_wierszu") + " <b>" + (Integer.parseInt(rowNr)+1) + "</b>";
		
		return getMessage(procDefId, datachooserPart, xpdl);
	}
	
	private String getMessage(String procDefId, String datachooserPart, I18Nxpdl xpdl) {

		String message = MessageHelper.getMessage("Lista_rozwijana") + " " + datachooserPart + " ";
		if (!StringUtils.isEmpty(mappingVariableId)) {

			XpdlPackageManager xpdlMgr = XpdlPackageManager.getInstance();
			String packageId = xpdlMgr.getPackageIdByProcessDefinitionId(procDefId);
			message += MessageHelper.getMessage("nie_moze_zostac_zweryfikowana_z_powodu_blednej_wartosci_w_polu");
			// The mapped variable is labelled through the same package, process and data-field key
			// scheme as the data chooser itself.
			message += " <b>" + xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forDataField(mappingVariableId).getKey()) + "</b>";

		} else {
			message += MessageHelper.getMessage("posiada_nieprawidlowa_wartosc") + "!";
		}
		
		return message; 
	}
	
	public String getDatachooserId() {
		return datachooserId;
	}

	public String getMappingVariableId() {
		return mappingVariableId;
	}

}
