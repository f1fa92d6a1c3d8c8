/*
 * Holds one variable of the search view named by viewid: its value or second value, sort type,
 * position, flags and search mode. Lombok generates the accessors, a no-argument constructor, a
 * public all-fields constructor and a builder whose toBuilder copies an instance. The hand-written
 * overloads fill fewer fields and leave the rest null. Names starting with extra- mark extra
 * variables, which withoutExtras removes from a form array.
 */
package com.talrarex.database;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talrarex.struts.form.AdvanceVariableForm;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = true)
public class AdvanceSearchVariableTable {
	private Long id;

	private String viewid;

	private String name;

	private String value;

	private String value2;

	private String sortType;

	private String position;

	private String active;

	private String uppercase;

	/**
	 * Stays null when the eight-argument constructor is used; the longer overloads set it through
	 * SearchMode.getEnum, so a blank string becomes SINGLE.
	 */
	private SearchMode searchMode;

	private String showFilter;

	private String disableFilter;

	/**
	 * Fills only the eight text fields; id, searchMode, showFilter and disableFilter stay null.
	 */
	public AdvanceSearchVariableTable(String viewId, String name, String value, String value2, String sortType,
			String position, String active, String uppercase) {
		this.viewid = viewId;
		this.name = name;
		this.value = value;
		this.value2 = value2;
		this.sortType = sortType;
		this.position = position;
		this.active = active;
		this.uppercase = uppercase;
	}

	public AdvanceSearchVariableTable(String viewid, String name, String value, String value2, String sortType,
			String position, String active, String uppercase, String searchMode) {
		this.viewid = viewid;
		this.name = name;
		this.value = value;
		this.value2 = value2;
		this.sortType = sortType;
		this.position = position;
		this.active = active;
		this.uppercase = uppercase;
		this.searchMode = SearchMode.getEnum(searchMode);
	}

	public AdvanceSearchVariableTable(String viewid, String name, String value, String value2, String sortType,
			String position, String active, String uppercase, String searchMode, String showFilter) {
		this.viewid = viewid;
		this.name = name;
		this.value = value;
		this.value2 = value2;
		this.sortType = sortType;
		this.position = position;
		this.active = active;
		this.uppercase = uppercase;
		this.searchMode = SearchMode.getEnum(searchMode);
		this.showFilter = showFilter;
	}
	
	public AdvanceSearchVariableTable(String viewid, String name, String value, String value2, String sortType,
			String position, String active, String uppercase, String searchMode, String showFilter,
			String disableFilter) {
		this.viewid = viewid;
		this.name = name;
		this.value = value;
		this.value2 = value2;
		this.sortType = sortType;
		this.position = position;
		this.active = active;
		this.uppercase = uppercase;
		this.searchMode = SearchMode.getEnum(searchMode);
		this.showFilter = showFilter;
		this.disableFilter = disableFilter;
	}

	/**
	 * Removes every occurrence of extra- from the name, so extra-color gives color, and a name
	 * without the marker comes back unchanged; name must be non-null.
	 */
	public String getExtraName() {
		return name.replace("extra-", "");
	}

	public boolean isExtra() {
		return isExtra(name);
	}

	/**
	 * Keeps the input order and drops null entries and entries whose name starts with extra-; an
	 * entry with a null name is kept. For [a, null, extra-x] the result is [a]. The array passed
	 * in is not modified and must not be null.
	 */
	public static AdvanceVariableForm[] withoutExtras(AdvanceVariableForm[] variables) {
		List<AdvanceVariableForm> withoutExts = Lists.newArrayList();
		for (AdvanceVariableForm variable : variables) {
			if (variable != null && !isExtra(variable.getName())) {
				withoutExts.add(variable);
			}
		}
		return Iterables.toArray(withoutExts, AdvanceVariableForm.class);
	}

	/**
	 * Used by both the instance check and the array filter; a null name counts as not extra, and
	 * the match is case-sensitive.
	 */
	private static boolean isExtra(String variableName) {
		return variableName != null && variableName.startsWith("extra-");
	}

	/**
	 * Prints name, active, value, value2, sortType, position and uppercase in that order; id,
	 * viewid, searchMode and both filter flags are left out.
	 */
	@Override
	public String toString() {
		return String.format("%s, %s, %s, %s, %s, %s, %s", new Object[] { this.name, this.active, this.value,
				this.value2, this.sortType, this.position, this.uppercase });
	}
}
