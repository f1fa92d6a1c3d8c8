// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfservice;

public class PackageHasActiveProcesses extends org.enhydra.shark.api.RootException {
	public PackageHasActiveProcesses() {
	}

	public PackageHasActiveProcesses(String message) {
		super(message);
	}

	public PackageHasActiveProcesses(String message, Throwable cause) {
		super(message, cause);
	}

	public PackageHasActiveProcesses(Throwable cause) {
		super(cause);
	}
}
