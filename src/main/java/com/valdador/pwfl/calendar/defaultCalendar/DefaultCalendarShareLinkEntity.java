/*
 * JPA entity that pairs a user with the string id of the share link that exports their default
 * calendar; rows are looked up by user or by link id and are created through the two-argument
 * constructor.
 */
package com.valdador.pwfl.calendar.defaultCalendar;

import com.valdador.pwfl.administration.user.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_default_calendar_share_link")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
@SequenceGenerator(name = "pm_def_cal_share_link_id_seq", sequenceName = "pm_def_cal_share_link_id_seq")
public class DefaultCalendarShareLinkEntity {

	/**
	 * Primary key taken from the sequence declared on the class; the two-argument constructor
	 * leaves it null until the row is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_def_cal_share_link_id_seq")
	private Long id;

	/**
	 * Loaded eagerly, so the export path can read the owner straight from the link it found; the
	 * join column must not be null.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "user_id", nullable = false)
	private User user;

	/**
	 * Holds the random UUID string set by the service; required, and it is the value matched when
	 * a calendar is exported.
	 */
	@Column(name = "share_link_id", nullable = false)
	private String shareLinkId;

	public DefaultCalendarShareLinkEntity(User user, String shareLinkId) {
		this.user = user;
		this.shareLinkId = shareLinkId;
	}
}
