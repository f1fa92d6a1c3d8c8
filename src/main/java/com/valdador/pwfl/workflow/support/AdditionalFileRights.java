package com.valdador.pwfl.workflow.support;

/**
 * Extra check of the right to read a file, implemented by a class named in the system parameter
 * AdditionalFileRights and created by name on each check.
 */
public interface AdditionalFileRights {

	/**
	 * @param username  the user who reads the file
	 * @param fileId    id of the file
	 * @param callPlace "process" when the file is read in a process, "archive" otherwise
	 * @return true when the user may read the file
	 */
	boolean checkAdditionalRights(String username, String fileId, String callPlace);
}
