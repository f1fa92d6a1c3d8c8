/*
 * Compares the activities of two versions of an XPDL process by id and builds one XpdlElement per
 * activity found in either list, each entry tagged with the given version string. For activities
 * present in both lists it checks name, description, performer, the first join and split types and
 * the first deadline. It also compares their extended attributes through the injected
 * XpdlDifferencesExtendedAttributes and adds the results as children of the activity element. An
 * activity only in the base list yields a single DELETED entry, and one only in the new list a
 * single ADDED entry; both carry the activity id.
 */
package com.valdador.pwfl.xpdl.internal.differences;

import com.valdador.pwfl.xpdl.XpdlElement;
import com.valdador.pwfl.xpdl.XpdlElementType;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifference;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifferenceType;
import com.valdador.pwfl.xpdl.differences.XpdlModificationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Deadline;
import org.enhydra.shark.xpdl.elements.TransitionRestriction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@AllArgsConstructor(onConstructor = @__(@Autowired))
@Component
class XpdlDifferencesActivities {

    private final XpdlDifferencesExtendedAttributes xpdlDifferencesExtendedAttributes;

    /**
     * Results come from two passes: first each base activity in base order, as either a compared
     * element or a DELETED one, then the new-only activities in new order. A matched activity
     * always gets an element, even when nothing differs. Example with unique ids: base {A, B} and
     * new {B, C} gives A deleted, B compared, C added.
     */
    public List<XpdlElement> getActivitiesDifferences(List<Activity> baseActivities, List<Activity> newActivities,
            XpdlElement parent, String version) {
        // Collectors.toMap throws IllegalStateException if two new activities share an id, so ids
        // within the new list must be unique.
        Map<String, Activity> newActivitiesById = newActivities.stream()
                .collect(Collectors.toMap(Activity::getId, Function.identity()));
        // The second loop needs only id membership, so a set is enough here.
        Set<String> baseActivitiesIds = baseActivities.stream()
                .map(Activity::getId)
                .collect(Collectors.toSet());
        List<XpdlElement> result = new ArrayList<>();
        for (Activity baseActivity : baseActivities) {
            String id = baseActivity.getId();
            Activity updatedActivity = newActivitiesById.get(id);
            if (updatedActivity != null) {
                List<XpdlElementDifference> diffs = getModifiedDifferences(baseActivity, updatedActivity, version);
                // Only the first deadline of each activity is compared, and an empty deadlines
                // list counts as no deadline.
                diffs.addAll(getDeadlinesDifferences(baseActivity.getDeadlines().size() > 0 ? (Deadline) baseActivity.getDeadlines().get(0) : null,
                        updatedActivity.getDeadlines().size() > 0 ? (Deadline) updatedActivity.getDeadlines().get(0) : null, version));
                // The element is labelled with the base activity's name, so a renamed activity
                // shows its old name here and the new name only inside its NAME difference.
                XpdlElement xpdlElement = new XpdlElement(XpdlElementType.ACTIVITY, diffs, parent, baseActivity.getName());
                // The activity element has to exist before the attribute comparison runs, because
                // it is passed in as the parent of the returned children.
                xpdlElement.addChildren(xpdlDifferencesExtendedAttributes.getExtendedAttributesDifferences(baseActivity.getExtendedAttributes().toElements(),
                        updatedActivity.getExtendedAttributes().toElements(), xpdlElement, version));
                result.add(xpdlElement);
            } else {
                XpdlElementDifference diff = XpdlElementDifference.builder()
                        .version(version)
                        .xpdlElementDifferenceType(XpdlElementDifferenceType.ACTIVITY)
                        .modificationType(XpdlModificationType.DELETED)
                        .oldValue(baseActivity.getId())
                        .build();
                // A deleted activity is not compared any further, so it gets no extended-attribute
                // children.
                result.add(new XpdlElement(XpdlElementType.ACTIVITY, List.of(diff), parent, baseActivity.getName()));
            }
        }
        for (Activity newActivity : newActivities) {
            if (!baseActivitiesIds.contains(newActivity.getId())) {
                XpdlElementDifference diff = XpdlElementDifference.builder()
                        .version(version)
                        .xpdlElementDifferenceType(XpdlElementDifferenceType.ACTIVITY)
                        .modificationType(XpdlModificationType.ADDED)
                        .newValue(newActivity.getId())
                        .build();
                result.add(new XpdlElement(XpdlElementType.ACTIVITY, List.of(diff), parent, newActivity.getName()));
            }
        }
        return result;
    }

    /**
     * Collects MODIFIED entries in a fixed order: name, description, performer, join type, split
     * type. The caller then appends deadline entries after these, so the order of entries within
     * an activity stays stable.
     */
    private List<XpdlElementDifference> getModifiedDifferences(Activity baseActivity, Activity updatedActivity,
            String version) {
        List<XpdlElementDifference> diffs = new ArrayList<>();
        createDifferenceIfChanged(version, baseActivity.getName(), updatedActivity.getName(),
                XpdlElementDifferenceType.NAME)
                        .ifPresent(diffs::add);
        createDifferenceIfChanged(version, baseActivity.getDescription(), updatedActivity.getDescription(),
                        XpdlElementDifferenceType.DESCRIPTION)
                                .ifPresent(diffs::add);
        createDifferenceIfChanged(version, baseActivity.getPerformer(), updatedActivity.getPerformer(),
                        XpdlElementDifferenceType.PERFORMERS)
                                .ifPresent(diffs::add);
        // Only the first transition restriction is read; an empty list counts as a missing restriction.
        TransitionRestriction baseTr = baseActivity.getTransitionRestrictions().size() > 0 ? (TransitionRestriction) baseActivity.getTransitionRestrictions().get(0) : null;
        TransitionRestriction newTr = updatedActivity.getTransitionRestrictions().size() > 0 ? (TransitionRestriction) updatedActivity.getTransitionRestrictions().get(0) : null;
        // The check passes when both restrictions are absent or both have the same join type. A
        // restriction that appears or disappears counts as a change, and the absent side is
        // recorded as null.
        if (!containsByJoin(baseTr, newTr)) {
            String oldValue = baseTr != null ? baseTr.getJoin().getType() : null;
            String newValue = newTr != null ? newTr.getJoin().getType() : null;
            XpdlElementDifference diff = XpdlElementDifference.builder()
                    .version(version)
                    .xpdlElementDifferenceType(XpdlElementDifferenceType.JOIN_TYPE)
                    .modificationType(XpdlModificationType.MODIFIED)
                    .oldValue(oldValue)
                    .newValue(newValue)
                    .build();
            diffs.add(diff);
        }
        if (!containsBySplit(baseTr, newTr)) {
            // Unlike the join case, an absent restriction is recorded here as an empty string
            // rather than null.
            String oldValue = baseTr != null ? baseTr.getSplit().getType() : "";
            String newValue = newTr != null ? newTr.getSplit().getType() : "";
            XpdlElementDifference diff = XpdlElementDifference.builder()
                    .version(version)
                    .xpdlElementDifferenceType(XpdlElementDifferenceType.SPLIT_TYPE)
                    .modificationType(XpdlModificationType.MODIFIED)
                    .oldValue(oldValue)
                    .newValue(newValue)
                    .build();
            diffs.add(diff);
        }
        return diffs;
    }

    /**
     * Maps the four presence combinations to no entry, ADDED, DELETED or, when both deadlines
     * exist, a MODIFIED entry only if their conditions differ. ADDED and DELETED entries carry the
     * deadline's toValue() form, while MODIFIED entries carry only the condition strings.
     */
    private List<XpdlElementDifference> getDeadlinesDifferences(Deadline baseDeadline, Deadline updatedDeadline,
            String version) {
        if (baseDeadline == null && updatedDeadline == null) {
            return new ArrayList<>();
        } else if (baseDeadline == null && updatedDeadline != null) {
            XpdlElementDifference diff = XpdlElementDifference.builder()
                    .version(version)
                    .xpdlElementDifferenceType(XpdlElementDifferenceType.DEADLINE)
                    .modificationType(XpdlModificationType.ADDED)
                    .newValue(updatedDeadline.toValue())
                    .build();
            return List.of(diff);
        } else if (baseDeadline != null && updatedDeadline == null) {
            XpdlElementDifference diff = XpdlElementDifference.builder()
                    .version(version)
                    .xpdlElementDifferenceType(XpdlElementDifferenceType.DEADLINE)
                    .modificationType(XpdlModificationType.DELETED)
                    .oldValue(baseDeadline.toValue())
                    .build();
            return List.of(diff);
        } else if (!updatedDeadline.getDeadlineCondition().equals(baseDeadline.getDeadlineCondition())) {
            XpdlElementDifference diff = XpdlElementDifference.builder()
                    .version(version)
                    .xpdlElementDifferenceType(XpdlElementDifferenceType.DEADLINE)
                    .modificationType(XpdlModificationType.MODIFIED)
                    .newValue(updatedDeadline.getDeadlineCondition())
                    .oldValue(baseDeadline.getDeadlineCondition())
                    .build();
            return List.of(diff);
        }
        return new ArrayList<>();
    }

    /**
     * Objects.equals decides the change, so two nulls count as equal and give Optional.empty().
     * Values are stored through toString, so any type can be passed.
     */
    private Optional<XpdlElementDifference> createDifferenceIfChanged(String version, Object oldValue, Object newValue,
            XpdlElementDifferenceType type) {
        if (!Objects.equals(oldValue, newValue)) {
            return Optional.of(XpdlElementDifference.builder()
                    .version(version)
                    .xpdlElementDifferenceType(type)
                    .modificationType(XpdlModificationType.MODIFIED)
                    .oldValue(oldValue.toString())
                    .newValue(newValue.toString())
                    .build());
        }
        return Optional.empty();
    }

    /**
     * The join types are compared with Objects.equals, so two null join types count as equal.
     */
    private boolean containsByJoin(TransitionRestriction baseTr, TransitionRestriction newTr) {
        if (baseTr != null && newTr != null) {
            return Objects.equals(newTr.getJoin().getType(), baseTr.getJoin().getType());
        }
        return baseTr == null && newTr == null;
    }

    /**
     * Mirrors containsByJoin for split types, so join and split changes are reported independently
     * and an activity can get one entry, both or neither.
     */
    private boolean containsBySplit(TransitionRestriction baseTr, TransitionRestriction newTr) {
        if (baseTr != null && newTr != null) {
            return Objects.equals(newTr.getSplit().getType(), baseTr.getSplit().getType());
        }
        return baseTr == null && newTr == null;
    }
}
