// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import org.enhydra.shark.api.client.wfservice.AdminInterface;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.DeadlineAdministration;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.client.wfservice.ParticipantMappingAdministration;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

/** The engine's administration entry points; each call gives a new (unconnected) administration object. */
public class AdminInterfaceImpl implements AdminInterface {

	public ExecutionAdministration getExecutionAdministration() {
		return new ExecutionAdministrationImpl();
	}

	public AdminMisc getAdminMisc() {
		return new AdminMiscImpl();
	}

	public PackageAdministration getPackageAdministration() {
		return new PackageAdministrationImpl();
	}

	public UserGroupAdministration getUserGroupAdministration() {
		return new UserGroupAdministrationImpl();
	}

	public ParticipantMappingAdministration getParticipantMappingAdministration() {
		return new ParticipantMappingAdministrationImpl();
	}

	public DeadlineAdministration getDeadlineAdministration() {
		return new DeadlineAdministrationImpl();
	}
}
