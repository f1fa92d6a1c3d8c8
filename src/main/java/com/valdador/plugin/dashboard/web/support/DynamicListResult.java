/*
 * Collects an ordered list of named values; both addEntry overloads end in one method that rejects
 * null before appending.
 */
package com.valdador.plugin.dashboard.web.support;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

public class DynamicListResult {

	/**
	 * Starts as an empty ArrayList so addEntry works without setRecords; setRecords swaps in the
	 * caller's list, which addEntry then changes.
	 */
	private List<DynamicListEntry> records = new ArrayList<>();

	public List<DynamicListEntry> getRecords() {
		return records;
	}

	public void setRecords(List<DynamicListEntry> records) {
		this.records = records;
	}

	public void addEntry(String name, Object value) {
		addEntry(new DynamicListEntry(name, value));
	}

	public void addEntry(DynamicListEntry entry) {
		Assert.notNull(entry, "Entry must not be null");
		records.add(entry);
	}

	public static class DynamicListEntry {

		private String name;
		
		private Object value;

		/**
		 * Skips the name check, so name stays null until setName is called.
		 */
		public DynamicListEntry() {
			// Empty constructor
		}

		public DynamicListEntry(String name, Object value) {
			// hasText also rejects empty and whitespace-only names, not just null.
			Assert.hasText(name, "Entry name must not be null");
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

	}

}
