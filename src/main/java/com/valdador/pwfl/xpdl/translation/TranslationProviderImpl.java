/*
 * Produces raw translation maps for XPDL packages, either from package details already held by the
 * package manager or by parsing a package object. Parsed entries are wrapped in a TranslationDiff
 * whose to-update map carries all of them. A diff against an earlier version's raw map is resolved
 * by TranslationDiff itself.
 */
package com.valdador.pwfl.xpdl.translation;

import com.talrarex.parser.XpdlParser;
import com.talrarex.parser.translation.TranslationDiff;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.i18n.xpdl.PackageVersion;
import com.valdador.pwfl.i18n.xpdl.TranslationProvider;
import com.valdador.pwfl.xpdl.packages.PackageDetails;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TranslationProviderImpl implements TranslationProvider {

    public Optional<Map<String, String>> getRawTranslations(PackageVersion packageVersion) {
        return getRawTranslationsFromCache(packageVersion.getId(), packageVersion.getVersion().toString());
    }

    public Map<String, String> getRawTranslations(org.enhydra.shark.xpdl.elements.Package pkg) {
        final TranslationDiff translationDiff = getRawTranslationDiff(pkg);
        return getRawTranslationsFromDiff(translationDiff);
    }

    /**
     * Every parsed key goes into the to-update map, so the new diff carries the whole package as
     * updates.
     */
    public TranslationDiff getRawTranslationDiff(org.enhydra.shark.xpdl.elements.Package pkg) {
        Map<String, String> rawTranslations = XpdlParser.parse(pkg);
        TranslationDiff translationDiff = new TranslationDiff();
        translationDiff.getTranslationsToUpdate().putAll(rawTranslations);
        return translationDiff;
    }

    public Map<String, String> getRawTranslationsFromDiff(TranslationDiff translationDiff) {
        // Copies into a LinkedHashMap, so callers get a separate map that keeps the diff map's
        // iteration order.
        return new LinkedHashMap<>(translationDiff.getTranslationsToUpdate());
    }

    public TranslationDiff getUpdatedTranslationDiff(Map<String, String> previousVersionRawTranslations, org.enhydra.shark.xpdl.elements.Package pkg) {
        Map<String, String> rawTranslations = XpdlParser.parse(pkg);
        // Parses the current package again; the comparison with the previous version's map happens
        // inside TranslationDiff.
        return TranslationDiff.resolveTranslationDiff(rawTranslations, previousVersionRawTranslations);
    }

    private Optional<Map<String, String>> getRawTranslationsFromCache(String packageId, String packageVersion) {
        // A package not known by id and version raises IllegalArgumentException, while an empty
        // Optional comes from the package details themselves, not from a missing package.
        return XpdlPackageManager.getInstance().getXmlInterface().getPackageDetails(packageId, packageVersion)
                .orElseThrow(() -> new IllegalArgumentException(String.format("Could not find package details by package id [%s] and package version [%s]", packageId, packageVersion)))
                .getRawTranslations();
    }
}
