package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.assignment.TransferType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An activity that passed from one user (userId) to another (delegatedUser): by substitution,
 * deactivation of the user or a move. Row of pm_delegatedactivities, whose columns the activity
 * lists read (userid, delegateduser, transfertype by name).
 */
@Entity
@Table(name = "pm_delegatedactivities")
@SequenceGenerator(name = "pm_delegatedactivities_id_seq", sequenceName = "pm_delegatedactivities_id_seq", allocationSize = 1)
@Getter
@Setter
@NoArgsConstructor
public class DelegatedActivity {

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_delegatedactivities_id_seq")
	@Column(name = "id")
	private Long id;

	@Column(name = "activityid")
	private String activityId;

	@Column(name = "userid")
	private String userId;

	@Column(name = "delegateduser")
	private String delegatedUser;

	@Enumerated(EnumType.STRING)
	@Column(name = "transfertype")
	private TransferType transferType;

	public DelegatedActivity(String activityId, String userId, String delegatedUser, TransferType transferType) {
		this.activityId = activityId;
		this.userId = userId;
		this.delegatedUser = delegatedUser;
		this.transferType = transferType;
	}
}
