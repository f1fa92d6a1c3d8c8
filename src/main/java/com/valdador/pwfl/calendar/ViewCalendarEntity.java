/*
 * Maps a calendar that shows the records of a saved search view as events, stored in
 * pm_view_calendars. Each calendar has one owner and one view. It names the variable holding an
 * event's start and, optionally, its end. It can also carry a duration, an all-day flag, name
 * templates for month, week and day display, a description template and a colour. Shares and
 * translations point back to it and are removed along with it.
 */
package com.valdador.pwfl.calendar;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.share.ViewCalendarShareEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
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
@Table(name = "pm_view_calendars", uniqueConstraints = @UniqueConstraint(columnNames = {"share_link_id"}))
@SequenceGenerator(name = "pm_view_calendars_id_seq", sequenceName = "pm_view_calendars_id_seq")
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ViewCalendarEntity {

    // Property name of the shares association, usable as a join field name.
    public static final String JOIN_SHARES = "shares";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_view_calendars_id_seq")
    private Long id;

    private String name;

    // The owner is loaded together with every calendar.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "owner_id", nullable = false)
    private User owner;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "view_id", nullable = false)
    private UserSearchViewTable view;

    // Holds a variable identifier, not a time value; a start variable is required, while the end
    // variable may be null.
    @Column(name = "variable_id_start_date_time", nullable = false)
    private String variableIdStartDateTime;

    @Column(name = "variable_id_end_date_time")
    private String variableIdEndDateTime;

    @Column(name = "duration_minutes")
    private Long durationMinutes;

    @Column(name = "all_day", nullable = false)
    private boolean allDay;

    // The table's unique constraint on this column lets findOneByShareLinkId match at most one
    // calendar.
    @Column(name = "share_link_id")
    private String shareLinkId;

    @Column(name = "name_template")
    private String nameTemplate;

    @Column(name = "name_template_month")
    private String nameTemplateMonth;

    @Column(name = "name_template_week")
    private String nameTemplateWeek;

    @Column(name = "name_template_day")
    private String nameTemplateDay;

    @Column(name = "description_template", length = 1000)
    private String descriptionTemplate;

    // Removing a calendar through the entity manager cascades the removal to its shares.
    @OneToMany(mappedBy = "calendar", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private List<ViewCalendarShareEntity> shares;

    // Translations are likewise removed with the calendar, so no row keeps pointing at a deleted
    // calendar.
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "translatedEntity", cascade = CascadeType.REMOVE)
    private List<ViewCalendarTranslation> translations;

    @Column(name = "color")
    private String color;

}
