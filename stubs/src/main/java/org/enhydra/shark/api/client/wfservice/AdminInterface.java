// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfservice;

/** The engine's administration entry points. */
public interface AdminInterface {

	ExecutionAdministration getExecutionAdministration();

	AdminMisc getAdminMisc();

	PackageAdministration getPackageAdministration();

	UserGroupAdministration getUserGroupAdministration();

	ParticipantMappingAdministration getParticipantMappingAdministration();

	DeadlineAdministration getDeadlineAdministration();
}
