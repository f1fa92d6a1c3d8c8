/*
 * Works out which variables of a process definition belong together and caches the result per
 * package id, package internal version and process id. Groups come first from the VARIABLE_SET and
 * VARIABLE_SET_VIEW attributes of the activities, with overlapping groups merged into one. Then
 * each data field flagged ARRAY that no group holds gets a set of its own. Only ids of data fields
 * defined in the process take part in the attribute groups.
 */
package com.valdador.pwfl.workflow.variableset;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

@EqualsAndHashCode
@ToString
@AllArgsConstructor
public final class VariableSetsDiscoverer {

	public static final String ARRAY_ATTR = "ARRAY";

	private static final String VARIABLE_SET_ATTR = "VARIABLE_SET";

	private static final String VARIABLE_SET_VIEW_ATTR = "VARIABLE_SET_VIEW";

	/**
	 * Shared by all instances; an entry is dropped a day after its last access, and the loader
	 * runs only on a miss, so a changed process under an unchanged key is served the old result
	 * until then.
	 */
	private static final Cache<VariableSetsCacheKey, VariableSets> variableSetsCache = CacheBuilder.newBuilder()
			.expireAfterAccess(1, TimeUnit.DAYS).build();

	private final WorkflowProcess process;

	/**
	 * SneakyThrows lets the checked ExecutionException from Cache.get escape without a throws
	 * clause.
	 */
	@SneakyThrows
	public VariableSets discover() {
		return variableSetsCache.get(new VariableSetsCacheKey(process), () -> {
			Set<VariableSet> variableSets = new HashSet<>();
			// Order matters: array fields are checked against the groups found here, so an array
			// field already named in a group gets no separate set.
			discoverByVariableSets(variableSets);
			discoverByArrayAttribute(variableSets);
			return new VariableSets(process.getId(), variableSets);
		});
	}

	private void discoverByVariableSets(Set<VariableSet> variableSets) {
		List<ExtendedAttribute> duplicatedVariableSets = getVariableSets();
		List<Set<String>> groups = new ArrayList<>();
		// For attributes {a,b}, {c}, {b,c}: the first two give groups {a,b} and {c}; the third
		// overlaps both, absorbs them and leaves one group {a,b,c}, so one attribute can join
		// groups found earlier.
		duplicatedVariableSets.forEach(variableSetAttributes -> {
			Set<String> variables = new HashSet<>(getVariables(variableSetAttributes));
			// An attribute is merged with every existing group it overlaps; sets are only built
			// once all groups are final, so no set in the HashSet is mutated.
			Iterator<Set<String>> iterator = groups.iterator();
			while (iterator.hasNext()) {
				Set<String> group = iterator.next();
				if (!Collections.disjoint(group, variables)) {
					variables.addAll(group);
					iterator.remove();
				}
			}
			groups.add(variables);
		});
		// Equal sets collapse in the HashSet, so several attributes with no known variables yield
		// at most one empty set.
		groups.forEach(group -> variableSets.add(new VariableSet(group)));
	}

	private void discoverByArrayAttribute(Set<VariableSet> variableSets) {
		DataFields dataFields = process.getDataFields();
		for (int i = 0; i < dataFields.size(); i++) {
			DataField dataField = (DataField) dataFields.get(i);
			// Each array field not already in a set, e.g. a lone field x, becomes the singleton
			// set {x}.
			if (isArrayField(dataField)) {
				boolean addNewVariableSet = true;
				for (VariableSet variableSet : variableSets) {
					if (variableSet.contains(dataField.getId())) {
						addNewVariableSet = false;
						break;
					}
				}
				if (addNewVariableSet) {
					variableSets.add(new VariableSet(Sets.newHashSet(dataField.getId())));
				}
			}
		}
	}

	/**
	 * Only the first ARRAY attribute with a non-null value counts, and it must equal TRUE exactly,
	 * unlike ExtAttrUtils, which ignores case.
	 */
	private boolean isArrayField(DataField field) {
		List<ExtendedAttribute> attributes = field.getExtendedAttributes().getElementsForName(ARRAY_ATTR);
		if (attributes != null) {
			for (ExtendedAttribute attribute : attributes) {
				String value = attribute.getVValue();
				if (value != null) {
					return value.equals("TRUE");
				}
			}
		}
		return false;
	}

	private List<ExtendedAttribute> getVariableSets() {
		List<ExtendedAttribute> attributes = new ArrayList<>();
		for (Activity activity : process.getActivities().toElements()) {
			attributes.addAll(getVariableSetsFromActivity(activity));
		}
		return attributes;
	}

	private List<ExtendedAttribute> getVariableSetsFromActivity(Activity activity) {
		List<ExtendedAttribute> attributes = new ArrayList<>();
		// Both attribute kinds are collected alike, activity by activity, duplicates included; the
		// merging step removes the overlap.
		attributes.addAll(getVariableSetsOfType(activity, VARIABLE_SET_ATTR));
		attributes.addAll(getVariableSetsOfType(activity, VARIABLE_SET_VIEW_ATTR));
		return attributes;
	}

	private List<ExtendedAttribute> getVariableSetsOfType(Activity activity, String type) {
		List<ExtendedAttribute> attributes = activity.getExtendedAttributes().getElementsForName(type);
		return attributes != null ? attributes : new ArrayList<>();
	}

	private Set<String> getVariables(ExtendedAttribute variableSet) {
		String value = variableSet.getVValue();
		if (value != null) {
			// one variable id per line; names not defined in the process are skipped
			List<String> variablesCandidates = Arrays.asList(value.split("\\r?\\n"));
			return variablesCandidates.stream().filter(candidate -> process.getDataField(candidate) != null).collect(Collectors.toSet());
		}
		return new HashSet<>();
	}

	/**
	 * Value equality over the three ids lets keys from different discoverer instances hit the same
	 * entry; a new internal version of the package forms a new key.
	 */
	@EqualsAndHashCode
	@AllArgsConstructor
	static class VariableSetsCacheKey {

		private String packageId;

		private String packageVersion;

		private String processDefId;

		public VariableSetsCacheKey(WorkflowProcess process) {
			// The process's grandparent in the XPDL element tree is cast to its Package.
			this((org.enhydra.shark.xpdl.elements.Package) process.getParent().getParent(), process.getId());
		}

		public VariableSetsCacheKey(org.enhydra.shark.xpdl.elements.Package pack, String processDefId) {
			this(pack.getId(), pack.getInternalVersion(), processDefId);
		}

	}

}
