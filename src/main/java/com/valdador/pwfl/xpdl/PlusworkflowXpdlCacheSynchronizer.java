/*
 * Hands the engine's XPDL cache synchronization to the PlusWorkflow XML interface, which must be
 * the configured XML interface, or the cast throws ClassCastException.
 */
package com.valdador.pwfl.xpdl;

import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.xpdl.StandardXpdlCacheSynchronizer;

@SuppressWarnings("unused")
public class PlusworkflowXpdlCacheSynchronizer extends StandardXpdlCacheSynchronizer {

    @Override
    public boolean synchronizeXPDLCache(RepositoryTransaction t) {
        PlusworkflowXmlInterface xmlInterface = (PlusworkflowXmlInterface) SharkEngineManager.getInstance().getXMLInterface();
        return xmlInterface.synchronizePackages(t);
    }
}
