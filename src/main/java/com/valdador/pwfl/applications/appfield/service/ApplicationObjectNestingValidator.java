/*
 * Rejects OBJECT field setups that nest an object in itself, point at a missing object, use
 * unsuitable nested table columns, or close a nesting cycle across objects. validateObjectFields
 * checks each OBJECT field of the list being saved and collects its target ids. It then builds a
 * directed graph from the stored OBJECT fields of every other object plus this object's new
 * targets, and runs a depth-first cycle search over it. Stored edges of the object being saved are
 * left out, so its new field list stands in for them. Failures throw ValidationException, or
 * NotFoundException for a missing target.
 */
package com.valdador.pwfl.applications.appfield.service;

import com.valdador.pwfl.applications.appfield.ApplicationFieldConfig;
import com.valdador.pwfl.applications.appfield.dao.ApplicationFieldDefinitionDao;
import com.valdador.pwfl.applications.appfield.dto.ApplicationFieldDefinitionDto;
import com.valdador.pwfl.applications.appfield.entity.ApplicationFieldDefinition;
import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.appfield.enums.NestedDisplayMode;
import com.valdador.pwfl.applications.appobject.dao.ApplicationObjectDao;
import com.valdador.pwfl.applications.appobject.entity.ApplicationObject;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.NotFoundException;
import com.valdador.pwfl.util.exception.ValidationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class ApplicationObjectNestingValidator {

    private final ApplicationFieldDefinitionDao fieldDefinitionDao;
    private final ApplicationObjectDao appObjectDao;
    private final MessageHelperBean messageHelper;

    /**
     * Stops at the first bad OBJECT field; the cycle check runs only after every OBJECT field
     * passes and at least one target was collected.
     */
    public void validateObjectFields(Long appObjectId, List<ApplicationFieldDefinitionDto> fields) {
        List<Long> targets = new ArrayList<>();
        for (ApplicationFieldDefinitionDto dto : fields) {
            if (dto.getFieldType() != FieldType.OBJECT) {
                continue;
            }
            Long targetId = ApplicationFieldConfig.readTargetApplicationObjectId(dto.getConfig());
            if (targetId == null) {
                throw new ValidationException(messageHelper.getMessage("Pole_OBJECT_wymaga_targetApplicationObjectId"));
            }
            // Direct self-nesting is reported with its own message before any DAO lookup.
            if (Objects.equals(targetId, appObjectId)) {
                throw new ValidationException(messageHelper.getMessage("Nie_mozna_zagniezdzac_obiektu_w_sobie"));
            }
            // A missing target throws NotFoundException carrying the id, not ValidationException.
            if (appObjectDao.get(targetId) == null) {
                throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_obiektu_o_id",
                        new Object[]{targetId}));
            }
            targets.add(targetId);
            ApplicationFieldConfig config = dto.getConfig();
            NestedDisplayMode mode = ApplicationFieldConfig.readNestedDisplayMode(config);
            List<Long> columnIds = ApplicationFieldConfig.readNestedTableColumnFieldIds(config);
            // Column ids are checked only when the mode is not FORM (a null mode also passes this
            // test) and at least one id is listed.
            if (mode != NestedDisplayMode.FORM && !columnIds.isEmpty()) {
                // Stored fields of the target object keyed by id; fields without an id are
                // dropped, and for a duplicate id the first field is kept.
                Map<Long, ApplicationFieldDefinition> byId = fieldDefinitionDao.findByAppObjectId(targetId).stream()
                        .filter(f -> f.getId() != null)
                        .collect(Collectors.toMap(ApplicationFieldDefinition::getId, f -> f, (a, b) -> a));
                for (Long columnFieldId : columnIds) {
                    ApplicationFieldDefinition columnField = byId.get(columnFieldId);
                    // Each listed id must name a stored field of the target object whose type is
                    // allowed as a nested table column; the first bad id goes into the message.
                    if (columnField == null || !isEligibleNestedTableColumnType(columnField.getFieldType())) {
                        throw new ValidationException(messageHelper.getMessage(
                                "Nieprawidlowa_kolumna_tabeli_zagniezdzonej", new Object[]{columnFieldId}));
                    }
                }
            }
        }
        if (targets.isEmpty()) {
            return;
        }
        // Edges of the other objects are loaded from the DAO only when this object has targets.
        validateTargets(appObjectId, targets, loadOtherObjectEdges(appObjectId));
    }

    /**
     * Combines the given edges with this object's new targets and throws on a self-target or on
     * any cycle reachable from a source id.
     */
    void validateTargets(Long appObjectId, List<Long> newTargets, Map<Long, Set<Long>> otherObjectEdges) {
        if (newTargets.stream().anyMatch(targetId -> Objects.equals(targetId, appObjectId))) {
            throw new ValidationException(messageHelper.getMessage("Nie_mozna_zagniezdzac_obiektu_w_sobie"));
        }
        Map<Long, Set<Long>> edges = new HashMap<>();
        // The target sets are copied, so the caller's map and sets stay unchanged.
        otherObjectEdges.forEach((sourceId, targets) -> edges.put(sourceId, new HashSet<>(targets)));
        // This object's entry is set to exactly the new targets, replacing any entry for it in
        // otherObjectEdges: stored 2→1 with new 1→2 gives 1→2→1, a cycle.
        edges.put(appObjectId, new HashSet<>(newTargets));

        Set<Long> visited = new HashSet<>();
        Set<Long> recursionStack = new HashSet<>();
        // visited is shared across start nodes, so each node is expanded at most once over the
        // whole search.
        for (Long sourceId : new ArrayList<>(edges.keySet())) {
            if (hasCycle(sourceId, edges, visited, recursionStack)) {
                throw new ValidationException(messageHelper.getMessage("Wykryto_cykl_zagniezdzania_obiektow"));
            }
        }
    }

    /**
     * Builds source-to-targets edges from every stored OBJECT field, skipping fields without an
     * owning object id and fields of the object being saved; a config without a target adds no
     * edge.
     */
    private Map<Long, Set<Long>> loadOtherObjectEdges(Long appObjectId) {
        Map<Long, Set<Long>> edges = new HashMap<>();
        for (ApplicationFieldDefinition field : fieldDefinitionDao.findByFieldType(FieldType.OBJECT)) {
            ApplicationObject appObject = field.getAppObject();
            if (appObject == null || appObject.getId() == null) {
                log.warn("Skipping OBJECT field {} without app object", field.getId());
                continue;
            }
            Long sourceId = appObject.getId();
            if (Objects.equals(sourceId, appObjectId)) {
                continue;
            }
            Long targetId = ApplicationFieldConfig.readTargetApplicationObjectId(field.getConfig());
            if (targetId != null) {
                edges.computeIfAbsent(sourceId, ignored -> new HashSet<>()).add(targetId);
            }
        }
        return edges;
    }

    // Depth-first search; a node met again while still on the current path closes a cycle
    private boolean hasCycle(Long objectId, Map<Long, Set<Long>> edges, Set<Long> visited, Set<Long> recursionStack) {
        // Met again on the current path: with 1→2 and 2→1, starting at 1 puts 1 and 2 on the
        // stack, and 2's edge back to 1 lands here.
        if (recursionStack.contains(objectId)) {
            return true;
        }
        // Already explored from an earlier start without finding a cycle, so it is not searched
        // again.
        if (!visited.add(objectId)) {
            return false;
        }
        recursionStack.add(objectId);
        for (Long targetId : edges.getOrDefault(objectId, Set.of())) {
            if (hasCycle(targetId, edges, visited, recursionStack)) {
                return true;
            }
        }
        // Leaving the node takes it off the current path; a true result returns before this line,
        // and validateTargets then throws at once.
        recursionStack.remove(objectId);
        return false;
    }

    /**
     * Null, and any type outside this list, such as OBJECT, TABLE or FILE, is not allowed as a
     * nested table column.
     */
    static boolean isEligibleNestedTableColumnType(FieldType fieldType) {
        if (fieldType == null) {
            return false;
        }
        return switch (fieldType) {
            case TEXT,
                    TEXTAREA,
                    RICHTEXT,
                    NUMBER,
                    MONEY,
                    DATE,
                    DATETIME,
                    SELECT,
                    MULTISELECT,
                    BOOLEAN -> true;
            default -> false;
        };
    }
}
