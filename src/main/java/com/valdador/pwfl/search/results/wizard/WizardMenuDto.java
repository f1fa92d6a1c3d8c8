/*
 * Converts a list of menu model objects into serializable DTOs. setMenuItems maps each MenuItem to
 * a GroupDto, EntryDto or plain ItemDto according to its runtime type, and each GroupDto converts
 * its own entries to EntryDto. The result is a tree at most two levels deep, where the type field
 * tells a client which shape each element has.
 */
package com.valdador.pwfl.search.results.wizard;

import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.plugin.framework.web.support.MenuEntryGroup;
import com.valdador.plugin.framework.web.support.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@NoArgsConstructor
public class WizardMenuDto {
	/**
	 * Starts as an empty list, so getMenuItems returns an empty list rather than null until
	 * setMenuItems replaces it.
	 */
	private List<ItemDto> menuItems = new ArrayList<>();
	
	public enum ItemType {
		GROUP, ENTRY, ITEM
	}

	@Getter @Setter
	public static class ItemDto {
		private ItemType type;
		private String label;
		
		public ItemDto(MenuItem menuItem) {
			this(menuItem, ItemType.ITEM);
		}
		
		public ItemDto(MenuItem menuItem, ItemType type) {
			this.type = type;
			this.label = menuItem.getLabel();
		}
	}
	
	@Getter @Setter
	public static class EntryDto extends ItemDto {
		private String icon;
		private String link;
		
		public EntryDto(MenuEntry menuEntry) {
			super(menuEntry, ItemType.ENTRY);
			this.icon = menuEntry.getIconName();
			this.link = menuEntry.getLinkPath();
		}
	}
	
	@Getter @Setter
	public static class GroupDto extends ItemDto {		
		private List<EntryDto> menuEntries;
		
		public GroupDto(MenuEntryGroup menuEntryGroup) {
			super(menuEntryGroup, ItemType.GROUP);
			this.menuEntries = menuEntryGroup.getMenuEntries().stream().map(EntryDto::new).collect(Collectors.toList());
		}
		
	}
	
	public void setMenuItems(List<MenuItem> menuItems) {
		// The checks run in order and the first match wins. An item that is neither a group nor an
		// entry keeps only its label and the type ITEM.
		this.menuItems = menuItems.stream().map(menuItem -> {
			if (menuItem instanceof MenuEntryGroup) {
				return new GroupDto((MenuEntryGroup) menuItem);
			} else if (menuItem instanceof MenuEntry) {
				return new EntryDto((MenuEntry) menuItem);
			} else {
				return new ItemDto(menuItem);
			}
		}).collect(Collectors.toList());
	}
	
}
