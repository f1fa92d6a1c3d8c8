/*
 * Replaces one user's or group's rights on a document class and reports the result on the
 * protections page. It validates the form and records old and new values for the audit. It then
 * deletes the current rights, adds the new ones, and either writes or removes the class protection
 * definition, depending on the chosen right level. Any exception becomes an error message and a
 * failure audit instead of propagating. Whatever the outcome, the finally block reloads the
 * class's rights list before forwarding to "showNewDocClassProtections".
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.struts.form.ProtectionForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocClassProtection;
import com.talrarex.util.DocClassProtectorUtils;
import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionPk;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeDocClassProtectionAction extends Action
{
	private static final Logger log = LoggerFactory.getLogger(ChangeDocClassProtectionAction.class);
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		log.debug("******************************ChangeDocClassProtectionAction********************");
		
		AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_EDIT_DOC_CLASS_PROTECTION);
		
		ProtectionForm protectionForm =(ProtectionForm)form;		
		String docclassId = request.getParameter("docclassId");
		String protectionSource = request.getParameter("protectionSource");
		// A missing or empty source falls back to "standardProtection", which is both handed back
		// to the view and used to pick the rights list in the finally block.
		if (StringUtils.isEmpty(protectionSource)) {
			protectionSource = "standardProtection";
		}
		
		try {
			// The check sits inside the try so that a blank id produces an error message through
			// the catch, and the finally block still runs.
			if (StringUtils.isBlank(docclassId)) {
				throw new IllegalArgumentException(MessageHelper.getMessage("protection.docClassId.error"));
			}
			
			String userId = protectionForm.getUserName();
			String isGroup = protectionForm.getIsGroup();
			// The result is true only for "true" in any letter case; null or any other text gives
			// false.
			boolean bGroup = new Boolean(isGroup);
			Long dcId = Long.valueOf(docclassId);
			
			AddDocClassProtectionAction.DocClassProtectionHelper.validate(protectionForm);
			
			// This must run before deleteRight, because it reads the rights still stored in the
			// database as the "old" half of each audit value.
			builder.params(buildDocClassRightsParams(protectionForm, docclassId, userId, bGroup));
			
			//delete old rights 
			Authorization.deleteRight("System.Archive.DocClasses."+docclassId, userId, bGroup);
			
			//add new rights
			AddDocClassProtectionAction.DocClassProtectionHelper.addRight(protectionForm, docclassId, bGroup);
			// A level of "none" leaves the subject without rights on the class, so its protection
			// entries are removed rather than redefined.
			if (!protectionForm.getRightLevel().equals("none")) {
				AddDocClassProtectionAction.addDocumentClassProtectionDef(dcId, bGroup, protectionForm.getUserName(), protectionForm.getConditionsLogicalConnection());
			}
			else {
				AddDocClassProtectionAction.DocClassProtectionHelper.deleteAllDocClassProtections(protectionForm, docclassId, bGroup);
			}
			String message = MessageHelper.getMessage("Pomyslnie_zmieniono_uprawnienia_do_klasy_dokumentow");
			
			request.setAttribute("messageType", "success");
			request.setAttribute("audit", builder.buildSuccess());
			request.setAttribute("message", message);
		}
		catch (Exception e)
		{
			request.setAttribute("audit", builder.buildFailure());
			request.setAttribute("messageType", "error");
			// The exception's own message is shown to the user, including the localized text
			// thrown for a blank id.
			request.setAttribute("message", e.getMessage());
		}			
		finally
		{
			// Because this runs in finally, the list and source are set on both success and
			// failure.
			ArrayList<DocClassProtection> alDocClassProtection = DocClassProtectorUtils.getUserRightList(request, docclassId, protectionSource);
			request.setAttribute("alDocClassProtection", alDocClassProtection);		
			request.setAttribute("protectionSource", protectionSource);
		}
		
		return mapping.findForward("showNewDocClassProtections");		
	}

	/**
	 * Builds the audit parameters inside one Hibernate transaction, reading the subject's current
	 * right hierarchy and stored class protection. Most entries read "old;new". The logical
	 * connection instead reads "old > new". LinkedHashMap keeps the keys in insertion order.
	 */
	private Map<String, Object> buildDocClassRightsParams(ProtectionForm protectionForm, String docclassId, String userId, boolean isGroup) {
		return TransactionWrapper.get().doInHibernateTransaction((Session session) -> {
			
			String level = "system.archive.docclasses." + docclassId;

			//old rights
			List<String> oldRightsLevels = RightsManager.getRightHierarchy(session, userId, isGroup, level).stream()
					.map(Right::getLevel).collect(Collectors.toList());

			//rights for readers, modifiers, etc.
			Map<String, Object> params = new LinkedHashMap<>();
			params.put("docclassId", docclassId);
			params.put("userName", userId);
			
			// The strongest old level wins. Holding both .read and .delete gives "delete", and
			// holding none leaves "", so a change to modify is recorded as ";modify".
			String oldRightLevel = "";
			if (oldRightsLevels.contains(level + ".delete")) {
				oldRightLevel = "delete";
			} else if (oldRightsLevels.contains(level + ".modify")) {
				oldRightLevel = "modify";
			} else if (oldRightsLevels.contains(level + ".read")) {
				oldRightLevel = "read";
			}
			
			params.put("rightLevel", oldRightLevel + ";" + protectionForm.getRightLevel());
			
			String release = level + ".release";
			String releaseArchive = release + ".archive";
			String releaseProcess = release + ".process";
			// The old archive flag is true with .release.archive present, or with a bare .release
			// that has no .release.process. Rights {release} give true for both archive and
			// process. Rights {release, release.process} give archive false and process true.
			String oldAddDocumentInArchive = String.valueOf((oldRightsLevels.contains(releaseArchive))
					|| (oldRightsLevels.contains(release) && !oldRightsLevels.contains(releaseProcess)));
			params.put("addDocumentInArchive", (oldAddDocumentInArchive + ";" + protectionForm.getAddDocumentInArchive()));
		
			String oldAddDocumentInProcess = String.valueOf(oldRightsLevels.contains(releaseProcess) || (oldRightsLevels.contains(release)
				&& !oldRightsLevels.contains(releaseArchive)));
			params.put("addDocumentInProcess", (oldAddDocumentInProcess + ";" + protectionForm.getAddDocumentInProcess()));
			params.put("isGroup", protectionForm.getIsGroup());
			
			String oldPrintRight = String.valueOf(oldRightsLevels.contains(level + ".printing"));
			params.put("printingRight", (oldPrintRight + ";" + protectionForm.getPrintingRight()));
			
			String oldShowAllDocumentsRight = String.valueOf(oldRightsLevels.contains(level + ".tasks"));
			params.put("showAllDocumentsRight", (oldShowAllDocumentsRight + ";" + protectionForm.getShowAllDocumentsRight()));

			//Other document protection params
			DocumentClassProtectionPk pk = new DocumentClassProtectionPk(Long.valueOf(docclassId), isGroup, userId);
			DocumentProtectionService documentProtectionService = SpringContext.getBean(DocumentProtectionService.class);
			DocumentClassProtection documentClassProtection = documentProtectionService.getDocumentClassProtection(pk);

			String oldConditionsLogicalConnection = "";
			// With no stored protection the old side stays empty, so the entry reads " > "
			// followed by the new value.
			if (documentClassProtection != null) {
				oldConditionsLogicalConnection = documentClassProtection.getLogicalConnection();
			}
			params.put("conditionsLogicalConnection", (oldConditionsLogicalConnection + " > " + protectionForm.getConditionsLogicalConnection()));
			
			String documentDetachAddedHere =
					level + "." + DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getRightSubPath();
			String documentDetachAlways = level + "." + DocumentDetachProtectionTypes.ALWAYS.getRightSubPath();
			String oldDocumentDetach = DocumentDetachProtectionTypes.DEFAULT.getType();
			// ONLY_ADDED_HERE is tested first and wins if both detach rights are present; with
			// neither, the old value is the DEFAULT type.
			if (oldRightsLevels.contains(documentDetachAddedHere)) {
				oldDocumentDetach = DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getType();
			} else if (oldRightsLevels.contains(documentDetachAlways)) {
				oldDocumentDetach = DocumentDetachProtectionTypes.ALWAYS.getType();
			}
			params.put("documentDetach", (oldDocumentDetach + ";" + protectionForm.getDocumentDetach()));
			
			return params;
		});
	}
}
