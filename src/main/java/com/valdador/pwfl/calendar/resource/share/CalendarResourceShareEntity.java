/*
 * Maps each row of pm_calendar_resource_share to four eager many-to-one links, so loading a share
 * also loads its resource, resource group, user and user group. Lombok generates the accessors,
 * both constructors and a builder.
 */
package com.valdador.pwfl.calendar.resource.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;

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

/**
 * A share grants a resource or a resource group to a user or a group; the service requires exactly
 * one of each pair, the columns themselves allow nulls.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "pm_calendar_resource_share")
@SequenceGenerator(name = "pm_calendar_res_share_id_seq", sequenceName = "pm_calendar_res_share_id_seq")
public class CalendarResourceShareEntity {

    /**
     * With AUTO and the named generator, the JPA provider draws ids from
     * pm_calendar_res_share_id_seq, so an id left unset on a new entity is assigned when it is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_calendar_res_share_id_seq")
    private Long id;

    /**
     * Eager fetch loads the linked resource, through the resource_id foreign key, with every share
     * that is read.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "resource_id")
    private CalendarResourceEntity resource;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "resource_group_id")
    private CalendarResourceGroupEntity resourceGroup;

    /**
     * The user side points to the administration User entity through user_id, and group_id below
     * does the same for UserGroup.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "group_id")
    private UserGroup group;
}
