// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.api.client.wfmodel.NotEnabled;
import org.enhydra.shark.api.client.wfservice.SharkConnection;

/** A user's session: processes it creates are requested by that user. */
public class SharkConnectionImpl implements SharkConnection {

	private String username;

	public void connect(SharkTransaction t, String userId, String password, String engineName, String scope) throws BaseException, ConnectFailed {
		ExecutionAdministrationImpl.authenticate(userId, password);
		this.username = userId;
	}

	public void disconnect(SharkTransaction t) throws BaseException, NotConnected {
		connected();
		username = null;
	}

	private String connected() throws NotConnected {
		if (username == null) {
			throw new NotConnected("Not connected");
		}
		return username;
	}

	public WfResource getResourceObject(SharkTransaction t) throws BaseException, NotConnected {
		return new WfResourceImpl(connected());
	}

	public WfProcess createProcess(SharkTransaction t, String pkgId, String pDefId) throws BaseException, NotConnected, NotEnabled {
		String user = connected();
		return new WfProcessWrapper(WfEngine.createProcess(t, pkgId, pDefId, user, null, null));
	}
}
