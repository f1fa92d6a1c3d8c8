/*
 * Builds ProcessType objects from the package process definitions that ProcessTypeFinder returns.
 * It adds the translated name and description from PackageTranslationHelper, and an icon, color
 * and abbreviation read from ProcessData records. Both public methods go through getProcessTypes;
 * passing a list of definition ids limits the output and also limits it to latest package
 * versions. Outside simulation, the three ProcessData lists are loaded once per call and then
 * searched for each definition. The current locale picks the abbreviation translation.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.process.ProcessData;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessDataTranslation;
import com.valdador.pwfl.workflow.process.ProcessType;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;
import com.valdador.pwfl.xpdl.packages.PackageDetailsKey;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ProcessTypeServiceImpl implements ProcessTypeService {

    /**
     * Created directly rather than injected, so no Spring wiring is involved.
     */
    private final ProcessTypeFinder processTypeFinder = new ProcessTypeFinder();

    @Override
    public List<ProcessType> getProcessTypesForProcessDefIds(List<String> processDefIds) {
        return getProcessTypes(false, processDefIds);
    }
    
    @Override
    public List<ProcessType> getAllProcessTypes(boolean allVersions) {
        return getProcessTypes(allVersions, null);
    }

    private List<ProcessType> getProcessTypes(boolean allVersions, List<String> processDefIds) {


        // With several package versions one definition id can appear more than once; only the
        // first one met in the map's iteration order becomes a ProcessType.
        Set<String> readedProcIds = new HashSet<>();
        List<ProcessType> processTypes = new LinkedList<>();
        Locale locale = LocaleContextHolder.getLocale();
        Map<PackageDetailsKey, List<String>> processDefMap = processTypeFinder.getAllProcessDefinitions(allVersions);

        List<ProcessData> processIcons;
        List<ProcessData> processColors;
        List<ProcessData> processAbbreviations;
        // In simulation no ProcessData lookup is made, so every type gets the default icon and
        // color and no abbreviation.
        if (SimulationUtils.isInSimulation()) {
            processIcons = Collections.emptyList();
            processColors = Collections.emptyList();
            processAbbreviations = Collections.emptyList();
        } else {
            ProcessDataService processDataService = SpringContext.getBean(ProcessDataService.class);

            processIcons = processDataService.findByProperty("processFieldName", "icon", null, null);
            processColors = processDataService.findByProperty("processFieldName", "iconColor", null, null);
            // Only the abbreviation query passes "translations", and only abbreviation records
            // have their translations read below.
            processAbbreviations = processDataService.findByProperty("processFieldName", "processAbbreviation", null, null, "translations");
        }

        for (Map.Entry<PackageDetailsKey, List<String>> processDefEntry : processDefMap.entrySet()) {
            String packageId = processDefEntry.getKey().getPackageId();
            List<String> packageProcessDefIds = processDefEntry.getValue();

            Stream<String> processDefIdsStream = packageProcessDefIds.stream();
            // A null list means no filtering, while an empty list filters out every definition and
            // gives an empty result.
            if (processDefIds != null) {
                processDefIdsStream = processDefIdsStream.filter(processDefIds::contains);
            }

            processDefIdsStream.forEach(processDefId -> {
                if (!readedProcIds.contains(processDefId)) {
                    readedProcIds.add(processDefId);

                    String processDefName = PackageTranslationHelper.getProcessName(packageId, processDefId);
                    String processDefDescription = PackageTranslationHelper.getProcessDescription(packageId, processDefId);
                    // If a definition has no record with a non-null value, the icon defaults to
                    // DOCUMENT, the color to BLUE and the abbreviation to null.
                    String icon = findValueForProcessDataStream(processIcons.stream(), processDefId).orElse(DivanteIcon.DOCUMENT.getCode());
                    String color = findValueForProcessDataStream(processColors.stream(), processDefId).orElse(DivanteColor.BLUE.getCode());
                    String abbreviation = findValueForProcessDataStream(processAbbreviations.stream(), processDefId).orElse(null);
                    String translatedAbbreviation = abbreviation;
                    if (abbreviation != null) {
                        // The translation locale is matched against the request locale's language
                        // tag, ignoring case. For example, "en-US" matches a stored "en-us" but
                        // not "en". When nothing matches, the untranslated abbreviation is kept.
                        Optional<ProcessDataTranslation> translation = processAbbreviations.stream()
                                .filter(processData -> processData.getProcessTypeName().equals(processDefId))
                                .findFirst()
                                .map(ProcessData::getTranslations)
                                .filter(Objects::nonNull)
                                .flatMap(translations -> translations.stream()
                                        .filter(processDataTranslation -> processDataTranslation.getLocale().equalsIgnoreCase(locale.toLanguageTag()))
                                        .findFirst());
                        if (translation.isPresent()) {
                            translatedAbbreviation = translation.get().getValue();
                        }
                    }

                    ProcessType processType = new ProcessType(processDefName, processDefId);
                    processType.setDescription(processDefDescription);
                    processType.setPackageId(packageId);
                    processType.setIcon(icon);
                    processType.setIconColor(color);
                    processType.setAbbreviation(abbreviation);
                    processType.setTranslatedAbbreviation(translatedAbbreviation);

                    processTypes.add(processType);
                }
            });
        }

        return processTypes;

    }

    /**
     * Returns the value of the first record for the definition id whose field value is not null,
     * or an empty Optional. Each caller passes a fresh stream because a stream can be consumed
     * only once.
     */
    private Optional<String> findValueForProcessDataStream(Stream<ProcessData> processDataStream, String processDefinitionId) {
        return processDataStream
                .filter(processData -> processData.getProcessTypeName().equals(processDefinitionId))
                .map(ProcessData::getProcessFieldValue)
                .filter(Objects::nonNull)
                .findFirst();
    }

}
