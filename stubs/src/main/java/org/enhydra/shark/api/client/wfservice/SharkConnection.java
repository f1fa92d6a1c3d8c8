// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.NotEnabled;
import org.enhydra.shark.api.client.wfmodel.WfResource;

/** A user's session with the engine. */
public interface SharkConnection {

	void connect(SharkTransaction t, String userId, String password, String engineName, String scope) throws BaseException, ConnectFailed;

	void disconnect(SharkTransaction t) throws BaseException, NotConnected;

	WfResource getResourceObject(SharkTransaction t) throws BaseException, NotConnected;

	WfProcess createProcess(SharkTransaction t, String pkgId, String pDefId) throws BaseException, NotConnected, NotEnabled;
}
