/*
 * Handles the submit of an organizational-unit edit form. It loads the stored unit with its higher
 * unit and director position, records old-to-new values for the audit, and applies the submitted
 * name, symbol, higher unit and director. It saves through StructureService only when
 * AddOrgUnitAction.validate accepts the unit. Whatever the outcome,
 * OrganizationalUnitsAction.execute rebuilds the list page and supplies the returned forward.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.OrgUnitDataForm;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.util.ServletUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeOrgUnitAction extends Action
{

    public static Logger log = Logger.getLogger(ChangeOrgUnitAction.class);


    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response) {
        log.debug("******************************ChangeOrgUnitAction********************");
    	AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_ORG_UNIT);

		try
		{
			Map<String, Object> params = new LinkedHashMap<String, Object>();

			OrgUnitDataForm orgUnitDataForm = (OrgUnitDataForm) form;

			String orgUnitId = orgUnitDataForm.getOrgUnitId();
			String orgUnitName = orgUnitDataForm.getOrgUnitName();
			String orgUnitSymbol = orgUnitDataForm.getOrgUnitSymbol();
			String orgUnitDirector = orgUnitDataForm.getOrgUnitDirector();
			String orgUnitDirectorName = orgUnitDataForm.getOrgUnitDirectorName();
			String orgUnitHigherOrgUnit = orgUnitDataForm.getOrgUnitHigherOrgUnit();
			String orgUnitHigherOrgUnitName = orgUnitDataForm.getOrgUnitHigherOrgUnitName();
			

			// A null higher-unit or director id from readLong clears that link further down
			// instead of looking one up.
			Long ouId = ServletUtils.readLong(orgUnitId);
			Long houId = ServletUtils.readLong(orgUnitHigherOrgUnit);
			Long dId = ServletUtils.readLong(orgUnitDirector);
			//fill parameters for audit
			StructureService ous = ServiceFactory.getStructureService();
			// The two relation names are requested so the old higher unit and director position
			// can be written into the audit text.
			OrganizationalUnit ou = ous.getOrganizationalUnit(ouId, new String[]{"higherOrganizationalUnit", "directorPosition"});
			params.put("orgUnitId", orgUnitId);
			params.put("orgUnitName", ou.getName() + " > "  + orgUnitName);
			params.put("orgUnitSymbol", ou.getSymbol()	+ " > " + orgUnitSymbol);
            // The old higher unit is rendered as "symbol - name", or as an empty string when the
            // unit has none.
            String oldOrgUnitHigherOrgUnitName = ou.getHigherOrganizationalUnit() != null ? (ou.getHigherOrganizationalUnit().getSymbol()
							+ " - " + ou.getHigherOrganizationalUnit().getName()) : "";
			params.put("orgUnitHigherOrgUnit", oldOrgUnitHigherOrgUnitName + " > " + orgUnitHigherOrgUnitName);
            String oldOrgUnitDirectorName = ou.getDirectorPosition() != null ? ou.getDirectorPosition().getSymbol()
							+ " - " + ou.getDirectorPosition().getName() : "";
			params.put("orgUnitDirector", oldOrgUnitDirectorName + ";" + orgUnitDirectorName);
			// Params are attached before any change is saved, so a failure audit built in the
			// catch still carries them.
			builder.params(params);
			//fill param object
			ou.setName(orgUnitName);
			ou.setSymbol(orgUnitSymbol);
			if (houId != null)
				ou.setHigherOrganizationalUnit(ous.getOrganizationalUnit(houId));
			else
				ou.setHigherOrganizationalUnit(null);
			if (dId != null)
				ou.setDirectorPosition(ous.getPosition(dId));
			else
				ou.setDirectorPosition(null);

			AddOrgUnitAction aoua = new AddOrgUnitAction();
			//send changes to update
		   if (aoua.validate(request, ou))
		   {
				ous.updateOrganizationalUnit(ou);
				request.setAttribute("audit", builder.buildSuccess());
				request.setAttribute("message", MessageHelper.getMessage("Dane_jednostki_zostaly_zmienione"));
				request.setAttribute("messageType", "success");
		   }
		} catch (Exception e) {
			// Exceptions are logged and audited as a failure without setting a message.
			log.error(e.getMessage(), e);
			request.setAttribute("audit", builder.buildFailure());

		}
		// Runs after both success and failure, so the unit list is always rendered on the same
		// request.
		OrganizationalUnitsAction organizationalUnitsAction = new OrganizationalUnitsAction();
		return organizationalUnitsAction.execute(mapping, form, request, response);
    }

}
