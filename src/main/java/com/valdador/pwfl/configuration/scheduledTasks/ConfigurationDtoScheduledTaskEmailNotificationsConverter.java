/*
 * Maps email notifications both ways with static methods: toward the DTO only the address is kept,
 * and back toward entities each address becomes a new notification tied to the given task.
 */
package com.valdador.pwfl.configuration.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.email.ScheduledTaskEmailNotification;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskEmailNotification;

import java.util.List;

class ConfigurationDtoScheduledTaskEmailNotificationsConverter {

	static ConfigurationDtoScheduledTaskEmailNotification convertToDto(ScheduledTaskEmailNotification emailNotification) {
		ConfigurationDtoScheduledTaskEmailNotification dto = new ConfigurationDtoScheduledTaskEmailNotification();
		dto.setEmail(emailNotification.getEmail());
		return dto;
	}

	/**
	 * Output order matches input order, with one entity per DTO; an empty input gives an empty
	 * list.
	 */
	static List<ScheduledTaskEmailNotification> toEntity(List<ConfigurationDtoScheduledTaskEmailNotification> emailNotifications,
			ScheduledTasksTable scheduledTask) {
		return emailNotifications.stream()
				.map(notification -> toEntity(notification, scheduledTask))
				.toList();
	}

	private static ScheduledTaskEmailNotification toEntity(ConfigurationDtoScheduledTaskEmailNotification emailNotification,
			ScheduledTasksTable scheduledTask) {
		// Null is passed as the first constructor argument, and only the task and the address are
		// filled from input.
		return new ScheduledTaskEmailNotification(null, scheduledTask, emailNotification.getEmail());
	}

}
