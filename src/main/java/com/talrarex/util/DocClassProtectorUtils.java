package com.talrarex.util;

import com.valdador.pwfl.administration.archive.DocumentClassProtectionService;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Uprawnienia do klas dokumentow.
 */
public class DocClassProtectorUtils {

	/**
	 * Uzytkownicy i grupy z uprawnieniami do klasy dokumentow; pusta lista, gdy klasa nie jest
	 * podana.
	 */
	public static ArrayList<DocClassProtection> getUserRightList(HttpServletRequest request, String docclassId,
			String protectionSource) {
		ArrayList<DocClassProtection> rights = new ArrayList<>();
		if (StringUtils.isNumeric(docclassId) && StringUtils.isNotEmpty(docclassId)) {
			SpringContext.getBean(DocumentClassProtectionService.class).getDocumentClassRights(Long.valueOf(docclassId))
					.forEach(right -> rights.add(new DocClassProtection(right)));
		}
		return rights;
	}
}
