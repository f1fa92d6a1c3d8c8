/*
 * Maps a user calendar row with its required, eagerly loaded owner, an optional share link id and
 * a display color. It also maps the collections of events, resource groups, shares and
 * translations that point at the calendar. All of these collections load lazily, the resource
 * groups by the many-to-many default.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(
		name = "pm_user_calendars",
		uniqueConstraints = @UniqueConstraint(columnNames = "share_link_id")
)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@SequenceGenerator(name = "pm_user_calendars_id_seq", sequenceName = "pm_user_calendars_id_seq")
public class UserCalendarEntity {

	/**
	 * Property names used as join paths and aliases in criteria queries; the DAO builds the path
	 * shares.user from JOIN_SHARES, so renaming the matching field means changing this string too.
	 */
	public static final String JOIN_SHARES = "shares";
	public static final String JOIN_RESOURCE_GROUPS = "resourceGroups";

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_user_calendars_id_seq")
	private Long id;

	private String name;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "owner_id", nullable = false)
	private User owner;

	@OneToMany(
			mappedBy = "calendar",
			fetch = FetchType.LAZY
	)
	private List<UserCalendarEventEntity> events;

	/**
	 * The table's unique constraint means a lookup by this id matches at most one calendar.
	 */
	@Column(name = "share_link_id")
	private String shareLinkId;

	/**
	 * Resource groups assigned to this calendar.
	 */
	@ManyToMany
	@JoinTable(
			name = "pm_user_calendar_res_group",
			joinColumns = @JoinColumn(name = "user_calendar_id"),
			inverseJoinColumns = @JoinColumn(name = "resource_group_id")
	)
	private List<CalendarResourceGroupEntity> resourceGroups;

	/**
	 * Removing a calendar through the persistence context also removes its shares and
	 * translations; its events are not cascaded.
	 */
	@OneToMany(
			mappedBy = "calendar",
			fetch = FetchType.LAZY,
			cascade = CascadeType.REMOVE
	)
	private List<UserCalendarShareEntity> shares;

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "translatedEntity", cascade = CascadeType.REMOVE)
	private List<UserCalendarTranslation> translations;

	@Column(name = "color")
	private String color;

}
