/*
 * JPA entity for a resource group stored in pm_calendar_resource_group, with ids drawn from a
 * database sequence. Groups form a tree through a parent link, and each group also lists its child
 * groups, its resources and its translations. Every association loads lazily, so reading one needs
 * an open persistence context.
 */
package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;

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

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "pm_calendar_resource_group")
@SequenceGenerator(name = "pm_calendar_res_group_id_seq", sequenceName = "pm_calendar_res_group_id_seq")
public class CalendarResourceGroupEntity {

    public static final String JOIN_RESOURCES = "resources";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_calendar_res_group_id_seq")
    private Long id;

    @Column(nullable = false)
    private String name;

    private String description;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_resource_group_id")
    private CalendarResourceGroupEntity parentResourceGroup;

    /**
     * Inverse side of the parent link, so only setting parentResourceGroup on a child changes the
     * stored tree.
     */
    @OneToMany(mappedBy = "parentResourceGroup", fetch = FetchType.LAZY)
    private List<CalendarResourceGroupEntity> resourceGroups;

    @OneToMany(mappedBy = "resourceGroup", fetch = FetchType.LAZY)
    private List<CalendarResourceEntity> resources;

    /**
     * Deleting a group also deletes its translations through the REMOVE cascade.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "translatedEntity", cascade = CascadeType.REMOVE)
    private List<CalendarResourceGroupTranslation> translations;

    /**
     * Hashes on the id alone, so every unsaved group hashes alike and a group's hash changes once
     * its id is assigned.
     */
    @Override
    public int hashCode(){
        return Objects.hash(id);
    }

}
