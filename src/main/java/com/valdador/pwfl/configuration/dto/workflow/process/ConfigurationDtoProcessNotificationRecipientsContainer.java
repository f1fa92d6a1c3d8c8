package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: process notification recipients container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessNotificationRecipientsContainer extends ConfigurationDtoListContainer<ConfigurationDtoProcessNotificationRecipient> {


}
