// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.xpdl.XMLComplexElement;
import org.enhydra.shark.xpdl.XMLElement;

/** A loaded XPDL package. */
public class Package extends XMLComplexElement {
	private static final long serialVersionUID = 1L;

	private String internalVersion = "1";
	private final Map<String, String> extPkgHrefToId = new HashMap<>();

	public Package(XMLElement parent, String name) {
		super(parent, name);
	}

	public String getId() {
		return text("Id");
	}

	public String getName() {
		return text("Name");
	}

	public String getInternalVersion() {
		return internalVersion;
	}

	public void setInternalVersion(String v) {
		this.internalVersion = v;
	}

	public PackageHeader getPackageHeader() {
		return child("PackageHeader", PackageHeader.class);
	}

	public WorkflowProcesses getWorkflowProcesses() {
		return child("WorkflowProcesses", WorkflowProcesses.class);
	}

	public WorkflowProcess getWorkflowProcess(String id) {
		return (WorkflowProcess) getWorkflowProcesses().getCollectionElement(id);
	}

	public DataFields getDataFields() {
		return child("DataFields", DataFields.class);
	}

	public Participants getParticipants() {
		return child("Participants", Participants.class);
	}

	public Participant getParticipant(String id) {
		return (Participant) getParticipants().getCollectionElement(id);
	}

	public Applications getApplications() {
		return child("Applications", Applications.class);
	}

	public ExtendedAttributes getExtendedAttributes() {
		return child("ExtendedAttributes", ExtendedAttributes.class);
	}

	public ExternalPackages getExternalPackages() {
		return child("ExternalPackages", ExternalPackages.class);
	}

	public String getExternalPackageId(String extPkgHref) {
		return extPkgHrefToId.get(extPkgHref);
	}

	public void addExternalPackageMapping(String extPkgHref, String extPkgId) {
		extPkgHrefToId.put(extPkgHref, extPkgId);
	}

	/** Builds the per-activity transition lists of every process. */
	public void initCaches() {
		for (Object wp : getWorkflowProcesses().toElements()) {
			((WorkflowProcess) wp).initCaches();
		}
	}
}
