/*
 * Converts user notifications of a scheduled task between entities and DTOs, using the user's
 * login name as the key in both directions. Going back to entities, each login is resolved through
 * the user service. Logins that don't resolve are logged and dropped, so the entity list can be
 * shorter than the DTO list.
 */
package com.valdador.pwfl.configuration.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.email.ScheduledTaskUserNotification;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskUserNotification;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
class ConfigurationDtoScheduledTaskUserNotificationsConverter {

    @Autowired
    private UserService userService;

    public ConfigurationDtoScheduledTaskUserNotification convertToDto(ScheduledTaskUserNotification entity) {
        ConfigurationDtoScheduledTaskUserNotification dto = new ConfigurationDtoScheduledTaskUserNotification();
        // The DTO's userId field carries the user name, the same value that toEntity later passes
        // to the user lookup.
        dto.setUserId(entity.getUser().getUserName());
        return dto;
    }

    public List<ScheduledTaskUserNotification> toEntity(List<ConfigurationDtoScheduledTaskUserNotification> userNotificationsDto,
                                                        ScheduledTasksTable scheduledTask) {
        // Each lookup yields zero or one entity, and the flatMap removes the empty ones; for
        // example, two logins where the second is unknown produce a single entity.
        return userNotificationsDto.stream()
                .flatMap(userNotificationDto -> toEntity(userNotificationDto, scheduledTask).stream())
                .toList();
    }

    public Optional<ScheduledTaskUserNotification> toEntity(ConfigurationDtoScheduledTaskUserNotification userNotificationDto,
                                                      ScheduledTasksTable scheduledTask) {
        final User user = userService.getUser(userNotificationDto.getUserId());
        // A missing user doesn't fail the import: a warning names the login and the task's static
        // id, and that single notification is skipped.
        if (user == null) {
            log.warn("User with login [{}] was not found for scheduled task with static id [{}]," +
                            " skipping this user notification", userNotificationDto.getUserId(), scheduledTask.getStaticId());
            return Optional.empty();
        }
        final ScheduledTaskUserNotification entity = new ScheduledTaskUserNotification();
        entity.setTask(scheduledTask);
        entity.setUser(user);
        return Optional.of(entity);
    }

}
