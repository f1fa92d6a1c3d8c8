/*
 * Finds the translations of one workflow package by id and version among the packages loaded in
 * the shared XML interface, returning the first matching package's translation map and throwing
 * when no loaded package matches.
 */
package com.valdador.pwfl.xpdl.translation;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.i18n.xpdl.XpdlTranslationProvider;
import com.valdador.pwfl.xpdl.PlusworkflowXmlInterface;
import com.valdador.pwfl.xpdl.packages.PackageDetails;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class XpdlTranslationProviderImpl implements XpdlTranslationProvider {
    @Override
    public Map<String, String> getTranslation(String packageId, String packageVersion) {
        PlusworkflowXmlInterface xmlInterface = XpdlPackageManager.getInstance().getXmlInterface();
        // Only the first entry whose id and version both equal the arguments is used; for id "a"
        // and version "2", an entry "a"/"1" is skipped.
        Optional<PackageDetails> optionalDetails = xmlInterface.getLoadedPackages(packageId).stream()
                .filter(details -> details.getPackageId().equals(packageId) && details.getPackageVersion().equals(packageVersion))
                .findFirst();
        if (optionalDetails.isPresent())
            return optionalDetails.get().findAllTranslations();
        else {
            // Reached when the loaded list is empty or no entry matches.
            throw new IllegalArgumentException("Cannot find package " + packageId + "with version" + packageVersion);
        }
    }
}
