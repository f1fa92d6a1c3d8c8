/*
 * Reads every process definition id, grouped by package details, from the XpdlPackageManager
 * singleton. When all versions are not requested, it keeps for each package id only the entry with
 * the highest numeric version.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.xpdl.packages.PackageDetailsKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ProcessTypeFinder {

    public Map<PackageDetailsKey, List<String>> getAllProcessDefinitions(boolean allVersions) {
        Map<PackageDetailsKey, List<String>> allWorkflowProcessesDefIds = XpdlPackageManager.getInstance()
                .getAllProcessDefinitionIds();

        if (allVersions) {
            return allWorkflowProcessesDefIds;
        }

        return filterLatestVersions(allWorkflowProcessesDefIds);
    }

    /**
     * For each source entry it searches the result linearly for the same package id and replaces
     * that entry only when the new version is higher. Versions are compared as numbers: with
     * versions "2" and "10" of one package, 10 wins, where a string comparison would pick "2". A
     * version that is not a valid long throws NumberFormatException.
     */
    private Map<PackageDetailsKey, List<String>> filterLatestVersions(Map<PackageDetailsKey, List<String>> processDefMap) {
        Map<PackageDetailsKey, List<String>> latestPackages = new HashMap<>();

        processDefMap.forEach((details, processDefIds) -> {
            Optional<Map.Entry<PackageDetailsKey, List<String>>> currentLatestPackage = latestPackages.entrySet().stream()
                    .filter(entry -> details.getPackageId().equals(entry.getKey().getPackageId()))
                    .findFirst();

            if (currentLatestPackage.isPresent()) {
                PackageDetailsKey currentPackage = currentLatestPackage.get().getKey();

                Long currentLatestVersion = Long.parseLong(currentPackage.getPackageVersion());
                Long version = Long.parseLong(details.getPackageVersion());

                // With equal versions the entry met first in the source map's iteration order
                // stays.
                if (currentLatestVersion < version) {
                    latestPackages.remove(currentPackage);
                    latestPackages.put(details, processDefIds);
                }

            } else {
                latestPackages.put(details, processDefIds);
            }

        });

        return latestPackages;
    }

}
