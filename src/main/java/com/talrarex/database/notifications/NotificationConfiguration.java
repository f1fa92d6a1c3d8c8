package com.talrarex.database.notifications;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Szablony powiadomien systemowych procesu (lub "default_configuration") w jednym jezyku.
 */
@Entity
@Table(name = "pm_notification_configuration")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_notification_configuration_id_seq", sequenceName = "pm_notification_configuration_id_seq")
public class NotificationConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_notification_configuration_id_seq")
	private Long id;

	/** id definicji procesu lub "default_configuration" */
	@Column(name = "process_def_id")
	private String processDefId;

	/** kod jezyka, np. "pl" */
	@Column(name = "lang")
	private String lang;

	/** szablon powiadomienia o zakonczeniu procesu */
	@Column(name = "process_end", length = 4000)
	private String processEnd;

	/** szablon powiadomienia o zakonczeniu zadania */
	@Column(name = "activity_end", length = 4000)
	private String activityEnd;

	/** szablon powiadomienia o dostarczeniu zadania */
	@Column(name = "activity_deliver", length = 4000)
	private String activityDeliver;

	@Column(name = "enabled")
	private Boolean enabled;
}
