/*
 * Handles the position edit form in one of two ways, chosen by the "roleId" request parameter.
 * With a role id, it adds that role to the position, runs EditPositionAction to refill the edit
 * page, audits the addition and forwards to "showNewRoles". Without one, it applies the trimmed
 * name and symbol and checks them with AddPositionAction.validate; only then does it set the
 * organizational unit and higher position and save. The list page is then rebuilt by
 * PositionsAction.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.PositionDataForm;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Akcja wywoływana przy zatwierdzaniu zmian na formularzu edycji stanowiska.
 * Aktualizuje istniejące stanowisko lub dodaje do niego rolę.
 * Parametry zapisywane w audycie: stara wartość i nowa wartość.
 */
public class ChangePositionAction extends Action
{

    public static Logger log = Logger.getLogger(ChangePositionAction.class);


    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response) {
        log.debug("******************************ChangePositionAction*********************");

    	AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_POSITION);

		try
		{
			PositionDataForm positionDataForm = (PositionDataForm) form;
			RoleService roleService = ServiceFactory.getRoleService();

			String positionId = positionDataForm.getPositionId();
			// Name and symbol are trimmed here, so both the audit text and the saved values lack
			// surrounding whitespace.
			String positionName = StringUtils.trim(positionDataForm.getPositionName());
			String positionSymbol = StringUtils.trim(positionDataForm.getPositionSymbol());
			String positionHigherPositionId = positionDataForm.getPositionHigherPosition();
			String positionOrganizationalUnitId = positionDataForm.getPositionOrganizationalUnit();
			String positionHigherPositionName = positionDataForm.getPositionHigherPositionName();
			String positionOrganizationalUnitName = positionDataForm.getPositionOrganizationalUnitName();
			String newRoleId = request.getParameter("roleId");
			Long roleId = readLong(newRoleId);

			Long ouId = readLong(positionOrganizationalUnitId);
			Long hpId = readLong(positionHigherPositionId);

			StructureService ps = ServiceFactory.getStructureService();

			// id stanowiska
			long pId = new Long(positionId);

			Map<String, Object> params = new LinkedHashMap<String, Object>();

			// The relation names are requested so the old higher position and unit can be shown in
			// the audit text.
			Position position = ps.getPosition(pId, new String[]{"user", "organizationalUnit", "higherPosition"});

			//fill parameters for audit
			params.put("positionId", positionId);
			params.put("positionName", position.getName() + ";" + positionName);
			params.put("positionSymbol", position.getSymbol() + " > " + positionSymbol);
            String higherPositionName = position.getHigherPosition() != null ? (position.getHigherPosition().getSymbol()
						+ " - " + position.getHigherPosition().getName()) : "";
			params.put("positionHigherPosition", higherPositionName + ";" + positionHigherPositionName);
            String ouPositionName = position.getOrganizationalUnit() != null ? (position.getOrganizationalUnit().getSymbol()
						+ " - " + position.getOrganizationalUnit().getName()) : "";
			params.put("positionOrganizationalUnit", ouPositionName + ";" + positionOrganizationalUnitName);

			// The role branch returns early, so name, symbol and structure edits on the form are
			// not saved in this case.
			if(roleId != null) {

				roleService.addRole(position.getId(), roleId);
				EditPositionAction epa = new EditPositionAction();
				epa.execute(mapping, positionDataForm, request, response);
				//set audit builders
				builder.type(AuditTypes.AUDIT_ADD_ROLE_TO_POSITION);

				params.put("roleId", roleId);
				params.put("positionId", positionId);
				builder.params(params);
				request.setAttribute("audit", builder.buildSuccess());

				return mapping.findForward("showNewRoles");
			}

			// Name and symbol are set before validate so it checks the submitted values against
			// the position.
			AddPositionAction apa = new AddPositionAction();

			//fill param object
			position.setName(positionName);
			position.setSymbol(positionSymbol);


			boolean suc = apa.validate(request, position);
			if (suc)
			{

				position.setName(positionName);
				position.setSymbol(positionSymbol);

				// A null unit or higher-position id clears that link rather than looking one up.
				if (ouId == null)
					position.setOrganizationalUnit(null);
				else
					position.setOrganizationalUnit(ps.getOrganizationalUnit(ouId));

				if (hpId == null)
					position.setHigherPosition(null);
				else
					position.setHigherPosition(ps.getPosition(hpId));

				// Update position
				ps.updatePosition(position);
				request.setAttribute("message", MessageHelper.getMessage("Zmiany_zostaly_zapisane_pomyslnie"));
				request.setAttribute("messageType", "success");
				builder.params(params);
				request.setAttribute("audit", builder.buildSuccess());
			}
		} catch (Exception e) {
			// Params are attached only on the success paths, so this failure audit is built
			// without them.
			log.error(e.getMessage(),e);
			request.setAttribute("audit", builder.buildFailure());
		}
		PositionsAction positionsAction = new PositionsAction();
		return positionsAction.execute(mapping, form, request, response);
    }

    /**
     * Zwraca wartość liczbową ciągu znaków, o ile nie jest on pusty; w przeciwnym razie null.
     */
    private Long readLong(String str) {
    	// Blank or null input gives null, "12" gives 12, and non-numeric text throws
    	// NumberFormatException.
    	if (StringUtils.isNotBlank(str))
    		return new Long(str);
    	else
    		return null;
    }

}
