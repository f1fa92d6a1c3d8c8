/*
 * Maps a pm_activity_lock row that holds only its composite key of process and activity definition
 * ids.
 */
package com.valdador.pwfl.workflow.activity.locking;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "pm_activity_lock")
@IdClass(ActivityLockEntity.class)
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"processDefId", "activityDefId"})}))
@NoArgsConstructor
class ActivityLockEntity implements Serializable {

    @Id
    private String processDefId;

    @Id
    private String activityDefId;
}
