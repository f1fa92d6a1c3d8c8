// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcessMgr;

/** A process definition of a loaded package version; named pkgId#version#processDefinitionId. */
public class WfProcessMgrImpl implements WfProcessMgr {

	private final String pkgId;
	private final String version;
	private final String pDefId;

	public WfProcessMgrImpl(String pkgId, String version, String pDefId) {
		this.pkgId = pkgId;
		this.version = version;
		this.pDefId = pDefId;
	}

	public String name(SharkTransaction t) throws BaseException {
		return WfEngine.mgrName(pkgId, version, pDefId);
	}

	public String version(SharkTransaction t) throws BaseException {
		return version;
	}

	public String package_id(SharkTransaction t) throws BaseException {
		return pkgId;
	}

	public String process_definition_id(SharkTransaction t) throws BaseException {
		return pDefId;
	}
}
