/*
 * Saves document-class protection settings for a user or group and turns the protection form into
 * entries in the rights tree. validate is meant to run before addRight, so that addRight gets a
 * non-blank name and a known level. deleteAllDocClassProtections removes what
 * addDocumentClassProtectionDef stores, together with the protection conditions of that user or
 * group.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.struts.form.ProtectionForm;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionPk;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;

/**
 * Nadawanie uprawnien do klasy dokumentow.
 */
public class AddDocClassProtectionAction extends Action
{
	/**
	 * Zapisuje sposob laczenia warunkow ochrony (AND / OR, domyslnie AND) uzytkownika lub grupy dla
	 * klasy dokumentow.
	 */
	public static void addDocumentClassProtectionDef(Long docClassId, boolean isGroup, String resourceId, String logicalConnection)
	{
		// A null or blank connection falls back to the class default instead of being stored
		// empty.
		String connection = StringUtils.isNotBlank(logicalConnection) ? logicalConnection : DocumentClassProtection.DEFAULT_LOGICAL_CONNECTION;
		SpringContext.getBean(DocumentProtectionService.class).createDocumentClassProtection(
				new DocumentClassProtection(new DocumentClassProtectionPk(docClassId, isGroup, resourceId), connection));
	}

	/**
	 * Uprawnienia z formularza w drzewie uprawnien (system.archive.docclasses.ID...).
	 */
	public static class DocClassProtectionHelper
	{
		/**
		 * These are the only accepted levels. Their order in the list is not used, because
		 * addRight compares the names directly.
		 */
		private static final List<String> RIGHT_LEVELS = Arrays.asList("none", "read", "modify", "delete");

		/**
		 * Formularz musi wskazywac uzytkownika lub grupe i jeden z poziomow uprawnien.
		 */
		public static void validate(ProtectionForm form)
		{
			// Only the first missing field is reported. The thrown exception carries a translated
			// message naming that field.
			if (StringUtils.isBlank(form.getUserName()))
				throw new IllegalArgumentException(MessageHelper.getMessage("Prosze_uzupelnic_nastepujace_pole") + " : "
						+ MessageHelper.getMessage("Uzytkownik_lub_grupa_uzytkownikow"));
			// A null or unknown level is not in the list, so it is rejected the same way as a
			// missing one.
			if (!RIGHT_LEVELS.contains(form.getRightLevel()))
				throw new IllegalArgumentException(MessageHelper.getMessage("Prosze_uzupelnic_nastepujace_pole") + " : "
						+ MessageHelper.getMessage("Poziom_uprawnienia"));
		}

		/**
		 * Nadaje uprawnienia z formularza: poziom (wyzszy obejmuje nizsze: delete > modify > read),
		 * dodawanie w archiwum / w procesie (oba = release), drukowanie, wszystkie dokumenty
		 * (tasks) i odlaczanie. Poziom "none" nie daje zadnych uprawnien.
		 */
		public static void addRight(ProtectionForm form, String docclassId, boolean isGroup)
		{
			String level = form.getRightLevel();
			// "none" returns before anything is granted, including the release, printing and
			// detach rights further down.
			if ("none".equals(level))
				return;
			String user = form.getUserName();
			// All rights below are children of this document-class path.
			String docClass = RightTreeBuilder.builder().system().archive().docClasses().custom(docclassId).build();
			// Read is granted for every level other than none. Modify and delete add on top of it,
			// so "delete" gives all three.
			Authorization.addRight(docClass + ".read", user, isGroup);
			if ("modify".equals(level) || "delete".equals(level))
				Authorization.addRight(docClass + ".modify", user, isGroup);
			if ("delete".equals(level))
				Authorization.addRight(docClass + ".delete", user, isGroup);

			// Boolean.parseBoolean gives true only for "true" in any case. A null or other form
			// value counts as unchecked.
			boolean inArchive = Boolean.parseBoolean(form.getAddDocumentInArchive());
			boolean inProcess = Boolean.parseBoolean(form.getAddDocumentInProcess());
			// Both boxes checked give the single parent right "release" instead of its two child
			// rights. For example, archive only gives "release.archive".
			if (inArchive && inProcess)
				Authorization.addRight(docClass + ".release", user, isGroup);
			else if (inArchive)
				Authorization.addRight(docClass + ".release.archive", user, isGroup);
			else if (inProcess)
				Authorization.addRight(docClass + ".release.process", user, isGroup);

			if (Boolean.parseBoolean(form.getPrintingRight()))
				Authorization.addRight(docClass + ".printing", user, isGroup);
			if (Boolean.parseBoolean(form.getShowAllDocumentsRight()))
				Authorization.addRight(docClass + ".tasks", user, isGroup);

			// Each detach type whose type value equals the form's choice adds its own sub-path.
			// DEFAULT is skipped even when it matches, so it grants nothing.
			for (DocumentDetachProtectionTypes detach : DocumentDetachProtectionTypes.values())
			{
				if (detach != DocumentDetachProtectionTypes.DEFAULT && detach.getType().equals(form.getDocumentDetach()))
					Authorization.addRight(docClass + "." + detach.getRightSubPath(), user, isGroup);
			}
		}

		/**
		 * Usuwa ochrone klasy dokumentow uzytkownika lub grupy: sposob laczenia warunkow i jej
		 * warunki.
		 */
		public static void deleteAllDocClassProtections(ProtectionForm form, String docclassId, boolean isGroup)
		{
			DocumentProtectionService service = SpringContext.getBean(DocumentProtectionService.class);
			// A docclassId that is not numeric throws NumberFormatException before anything is
			// deleted.
			Long docClassId = Long.valueOf(docclassId);
			// The individual protection conditions are deleted first, and the class-level
			// connection setting is deleted after them.
			for (DocumentProtection protection : service.getDocumentProtectionForResource(form.getUserName(), isGroup, docClassId))
				service.deleteDocumentProtection(protection.getId());
			service.deleteDocumentClassProtection(form.getUserName(), isGroup, docClassId);
		}
	}
}
