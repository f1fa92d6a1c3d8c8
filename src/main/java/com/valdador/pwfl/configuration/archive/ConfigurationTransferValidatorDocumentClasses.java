/*
 * Checks the selected document classes of a transferred configuration against the rest of the
 * archive. Each class's directory must be a selected directory, and each action's index mapping
 * must be well formed and name selected indexes by id. Each association must point to a selected
 * child class whose parent and child indexes are selected. validate runs the three checks in that
 * order on one error list, so errors appear grouped by check. Missing targets are gathered in maps
 * keyed by the missing name, so that one error lists every element that refers to it.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectoriesContainer;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAction;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAssociation;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAssociationDisplayedChildIndex;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAssociationIndex;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndex;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassesContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ConfigurationTransferValidatorDocumentClasses implements ConfigurationElementTransferValidator {
    @Override

    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        // Returned empty when there is no archive part or no document classes container.
        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();
        if (config.getArchive() != null) {
            ConfigurationDtoDocumentClassesContainer docClasses = config.getArchive().getDocClasses();
            if (docClasses != null) {
                List<ConfigurationDtoDocumentClass> selectedDocClasses = docClasses.getOnlySelectedElements();
                // A null directories container is passed through and treated as an empty
                // selection.
                validDirectoryExist(selectedDocClasses, config.getArchive().getDirectories(), errors);
                validActionIndexes(selectedDocClasses, errors);
                validDocClassAssociations(selectedDocClasses, errors);
            }
        }

        return errors;
    }

    /**
     * A class fails when its directory is not among the selected directories, compared by equals
     * through List.contains; classes without a directory are skipped. Class names in the message
     * are joined in HashSet order, not sorted as in the other checks here.
     */
    private void validDirectoryExist(List<ConfigurationDtoDocumentClass> docClasses, ConfigurationDtoDirectoriesContainer directories,
                                     List<ConfigurationElementTransferValidatorResult> errors) {
        Map<String, Set<String>> dirsNotExistForDc = new HashMap<>();
        List<ConfigurationDtoDirectory> selectedDirectories = directories != null
                ? directories.getOnlySelectedElements() : new ArrayList<>();
        for (ConfigurationDtoDocumentClass dc: docClasses) {
            if (dc.getDocClassDirectory() != null) {
                ConfigurationDtoDirectory dir = dc.getDocClassDirectory();
                if (!selectedDirectories.contains(dir)) {
                    dirsNotExistForDc.computeIfAbsent(dir.getDirectoryName(), k -> new HashSet<>()).add(dc.getName());
                }
            }
        }
        dirsNotExistForDc.forEach((k, v) -> {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_DOC_CLASS_DIRECTORY_NOT_EXIST",
                    new Object[]{k, String.join(", ", v)});
            errors.add(ConfigurationElementTransferValidatorResult
                    .error(ConfigurationTransferValidationErrorType.DOC_CLASS_DIRECTORY_NOT_EXIST, msg));
        });
    }

    /**
     * Works per action rather than pooling across classes. Each selected action can yield format
     * errors and at most one missing-index error. Classes with no actions container are skipped,
     * and actions with a blank value2 produce nothing.
     */
    private void validActionIndexes(List<ConfigurationDtoDocumentClass> docClasses, List<ConfigurationElementTransferValidatorResult> errors) {
        for (ConfigurationDtoDocumentClass dc: docClasses) {
            if (dc.getActions() != null) {
                List<ConfigurationDtoDocumentClassAction> selectedActions = dc.getActions().getOnlySelectedElements();
                List<ConfigurationDtoDocumentClassIndex> selectedIndexes = dc.getIndexes().getOnlySelectedElements();
                for (ConfigurationDtoDocumentClassAction action: selectedActions) {
                    // Fresh for each action, so missing ids are never merged across actions.
                    Set<String> indexesNotExistForAction = new HashSet<>();
                    String value = action.getValue2();
                    if (StringUtils.isNotBlank(value)) {
                        // A value that fails the pattern is reported once with an empty mapping
                        // argument and is not split, so no index ids are checked for it.
                        if (!isIndexMapping(value)) {
                            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_DOC_CLASS_WRONG_ACTION_INDEX_MAPPING",
                                    new Object[]{"", dc.getName(), action.getName()});
                            errors.add(ConfigurationElementTransferValidatorResult
                                    .error(ConfigurationTransferValidationErrorType.DOC_CLASS_WRONG_ACTION_INDEX_MAPPING, msg));
                        } else {
                            // For example "12=abc&7=x" splits into "12=abc" and "7=x" and then
                            // into ids 12 and 7, each of which must equal the id of a selected
                            // index of this class.
                            String[] indexMapping = value.split("&");

                            for(String mapping: indexMapping) {
                                String [] splittedMapping = mapping.split("=");
                                if (splittedMapping.length < 2) {
                                    String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_DOC_CLASS_WRONG_ACTION_INDEX_MAPPING",
                                            new Object[]{mapping, dc.getName(), action.getName()});
                                    errors.add(ConfigurationElementTransferValidatorResult
                                            .error(ConfigurationTransferValidationErrorType.DOC_CLASS_WRONG_ACTION_INDEX_MAPPING, msg));
                                }
                                String indexId = splittedMapping[0];
                                // The id text is parsed to a long so it is compared by value with
                                // each index id; the pattern has already ensured it is only
                                // digits.
                                if (selectedIndexes.stream().noneMatch(i -> i.getId().equals(Long.parseLong(indexId)))) {
                                    indexesNotExistForAction.add(indexId);
                                }
                            }
                        }
                    }
                    // Ids are joined in HashSet order, and an id repeated within one mapping is
                    // listed once.
                    if (CollectionUtils.isNotEmpty(indexesNotExistForAction)) {
                        String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_DOC_CLASS_ACTION_INDEX_NOT_EXIST",
                                new Object[]{String.join(", ", indexesNotExistForAction), action.getName(), dc.getName()});
                        errors.add(ConfigurationElementTransferValidatorResult
                                .error(ConfigurationTransferValidationErrorType.DOC_CLASS_ACTION_INDEX_NOT_EXIST, msg));
                    }
                }
            }
        }
    }
    /**
     * Matches the whole value against one or more id=name pairs joined by &, where the id is
     * digits and the name is word characters (letters, digits, underscore). For example
     * "3=a_b&4=c" matches, while "3=", "a=1" and "3=a&" do not. The pattern is compiled anew on
     * each call.
     */
    public static boolean isIndexMapping(String value) {
        // Regular expression pattern to match the mapping expression
        String patternString = "\\d+=\\w+(&\\d+=\\w+)*";

        // Compile the pattern
        Pattern pattern = Pattern.compile(patternString);

        // Create a Matcher for the input string
        java.util.regex.Matcher matcher = pattern.matcher(value);

        // Return true if the input string matches the pattern, false otherwise
        return matcher.matches();
    }

    /**
     * Only classes with at least one selected association are walked, but child classes are looked
     * up in the full selected list. Missing-index errors are emitted per parent as soon as its
     * associations are checked. Missing child classes are pooled over all parents and emitted
     * last, so a child missing for several parents gives a single error.
     */
    private void validDocClassAssociations(List<ConfigurationDtoDocumentClass> selectedDocClasses,
                                           List<ConfigurationElementTransferValidatorResult> errors) {
        Map<String, Set<String>> docClassesNotExist = new HashMap<>();
        List<ConfigurationDtoDocumentClass> docClassesWithAssociations = selectedDocClasses.stream()
                .filter(docClass -> docClass.getAssociations() != null
                        && !docClass.getAssociations().getOnlySelectedElements().isEmpty())
                .toList();

        for (ConfigurationDtoDocumentClass docClass : docClassesWithAssociations) {
            // Keyed by the name of the class that lacks the index, which may be the parent or the
            // child, so one parent can produce errors naming several classes.
            Map<String, Set<String>> docClassIndexesNotExist = new HashMap<>();
            for (ConfigurationDtoDocumentClassAssociation docClassAssociation : docClass.getAssociations().getOnlySelectedElements()) {
                validDocClassAssociation(docClassAssociation, docClass, selectedDocClasses, docClassesNotExist, docClassIndexesNotExist);
            }
            docClassIndexesNotExist.forEach((k, v) -> {
                String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_DOC_CLASS_ASSOCIATION_DOC_CLASS_INDEX_NOT_EXIST",
                        new Object[]{v.stream().sorted().collect(Collectors.joining(", ")), k, docClass.getName()});
                errors.add(ConfigurationElementTransferValidatorResult.error(
                        ConfigurationTransferValidationErrorType.DOC_CLASS_ASSOCIATION_DOC_CLASS_INDEX_NOT_EXIST, msg));
            });
        }

        docClassesNotExist.forEach((k, v) -> {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_DOC_CLASS_ASSOCIATION_DOC_CLASS_NOT_EXIST",
                    new Object[]{k, v.stream().sorted().collect(Collectors.joining(", "))});
            errors.add(ConfigurationElementTransferValidatorResult.error(
                    ConfigurationTransferValidationErrorType.DOC_CLASS_ASSOCIATION_DOC_CLASS_NOT_EXIST, msg));
        });
    }

    /**
     * The child is found by name with findFirst, so if two selected classes share a name only the
     * first in list order is used.
     */
    private void validDocClassAssociation(ConfigurationDtoDocumentClassAssociation docClassAssociation, ConfigurationDtoDocumentClass
            parentDocClass, List<ConfigurationDtoDocumentClass> allDocClasses, Map<String, Set<String>> docClassesNotExist,
                                          Map<String, Set<String>> docClassIndexesNotExist) {
        Optional<ConfigurationDtoDocumentClass> childDocClassOpt = allDocClasses.stream()
                .filter(dc -> dc.getName().equals(docClassAssociation.getChildClassName()))
                .findFirst();

        if (childDocClassOpt.isEmpty()) {
            docClassesNotExist.computeIfAbsent(docClassAssociation.getChildClassName(), k -> new HashSet<>()).add(parentDocClass.getName());
            // Index checks need the child class, so an association with a missing child
            // contributes only the missing-class entry.
            return;
        }

        ConfigurationDtoDocumentClass childDocClass = childDocClassOpt.get();

        for (ConfigurationDtoDocumentClassAssociationIndex associatedIndex : docClassAssociation.getAssociatedIndexes().getOnlySelectedElements()) {
            // Parent index names are matched against the parent's selected indexes by name, not
            // id.
            boolean parentIndexExists = parentDocClass.getIndexes().getOnlySelectedElements().stream()
                    .anyMatch(index -> index.getName().equals(associatedIndex.getParentIndexName()));
            if (!parentIndexExists) {
                docClassIndexesNotExist.computeIfAbsent(parentDocClass.getName(), k -> new HashSet<>())
                        .add(associatedIndex.getParentIndexName());
            }

            boolean childIndexExists = childDocClass.getIndexes().getOnlySelectedElements().stream()
                    .anyMatch(index -> index.getName().equals(associatedIndex.getChildIndexName()));
            if (!childIndexExists) {
                docClassIndexesNotExist.computeIfAbsent(childDocClass.getName(), k -> new HashSet<>())
                        .add(associatedIndex.getChildIndexName());
            }
        }

        // Displayed indexes only have a child side, so only the child's selected indexes are
        // searched.
        for (ConfigurationDtoDocumentClassAssociationDisplayedChildIndex displayedIndex : docClassAssociation.getDisplayedChildIndexes().getOnlySelectedElements()) {
            boolean childIndexExists = childDocClass.getIndexes().getOnlySelectedElements().stream()
                    .anyMatch(index -> index.getName().equals(displayedIndex.getIndexName()));
            if (!childIndexExists) {
                docClassIndexesNotExist.computeIfAbsent(childDocClass.getName(), k -> new HashSet<>())
                        .add(displayedIndex.getIndexName());
            }
        }
    }
}
