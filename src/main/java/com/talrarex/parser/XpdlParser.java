/*
 * Builds a flat map from translation key to source text for one XPDL package. It takes keys from
 * the XpdlKey tree: the package key is created first, and participant, process, data field and
 * activity keys are derived from it. The result keeps insertion order, and a key that is produced
 * twice keeps the last text written.
 */
package com.talrarex.parser;

import com.talrarex.parser.wrapper.XpdlKey;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Wyciaga z pakietu XPDL teksty do tlumaczenia (klucze {@link XpdlKey}): nazwy pakietu, procesow,
 * zadan, zmiennych i uczestnikow, opisy procesow i maski nazw procesow.
 */
public class XpdlParser {

	private static final String PROCESS_NAME_MASK = "PROCESS_NAME_MASK";

	private XpdlParser() {
	}

	/**
	 * Teksty pakietu: klucz tlumaczenia -> tekst z definicji (nazwa, a gdy jej nie ma - id).
	 */
	public static Map<String, String> parse(Package pkg) {
		Map<String, String> translations = new LinkedHashMap<String, String>();
		com.talrarex.parser.wrapper.Package packageKey = XpdlKey.forPackage(pkg.getId());
		// A package with a blank name uses its id as the text.
		translations.put(packageKey.getKey(), nameOrId(pkg.getName(), pkg.getId()));

		for (Object o : pkg.getParticipants().toElements()) {
			Participant participant = (Participant) o;
			// Package participants hang directly under the package key, not under any process.
			translations.put(packageKey.forParticipant(participant.getId()).getKey(), nameOrId(participant.getName(), participant.getId()));
		}

		for (Object o : pkg.getWorkflowProcesses().toElements()) {
			WorkflowProcess wp = (WorkflowProcess) o;
			com.talrarex.parser.wrapper.Process processKey = packageKey.forProcess(wp.getId());
			translations.put(processKey.getKey(), nameOrId(wp.getName(), wp.getId()));
			// The process header may be absent, and a blank description adds no desc key at all.
			String description = wp.getProcessHeader() != null ? wp.getProcessHeader().getDescription() : null;
			if (StringUtils.isNotBlank(description)) {
				translations.put(processKey.getKeyDesc(), description);
			}
			ExtendedAttribute mask = wp.getExtendedAttributes().getFirstExtendedAttributeForName(PROCESS_NAME_MASK);
			if (mask != null && StringUtils.isNotBlank(mask.getVValue())) {
				// maska "Nazwa_###/VER": tlumaczona jest czesc przed pierwszym "_"
				translations.put(processKey.forProcessNameMask().getKey(), mask.getVValue().split("_")[0]);
			}
			// Package-level data fields are repeated under every process key. The process's own
			// fields come next and overwrite any field with the same id.
			for (Object v : pkg.getDataFields().toElements()) {
				DataField dataField = (DataField) v;
				translations.put(processKey.forDataField(dataField.getId()).getKey(), nameOrId(dataField.getName(), dataField.getId()));
			}
			for (Object v : wp.getDataFields().toElements()) {
				DataField dataField = (DataField) v;
				translations.put(processKey.forDataField(dataField.getId()).getKey(), nameOrId(dataField.getName(), dataField.getId()));
			}
			for (Object p : wp.getParticipants().toElements()) {
				Participant participant = (Participant) p;
				translations.put(processKey.forParticipant(participant.getId()).getKey(), nameOrId(participant.getName(), participant.getId()));
			}
			// Only activities declared directly in the process are taken; activities inside
			// activity sets get no key here.
			for (Object a : wp.getActivities().toElements()) {
				Activity activity = (Activity) a;
				translations.put(processKey.forActivity(activity.getId()).getKey(), nameOrId(activity.getName(), activity.getId()));
			}
		}
		return translations;
	}

	/**
	 * A blank name such as "  " falls back to the id; if both are blank, the id is used as is.
	 */
	private static String nameOrId(String name, String id) {
		return StringUtils.isNotBlank(name) ? name : id;
	}
}
