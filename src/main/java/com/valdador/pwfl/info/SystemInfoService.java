package com.valdador.pwfl.info;

/**
 * Information about this installation of the system.
 */
public interface SystemInfoService {

    /**
     * The id of the system (the SYSTEM_ID system parameter).
     */
    String getSystemId();
}
