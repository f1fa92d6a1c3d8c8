package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: document class indexes container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassIndexesContainer extends ConfigurationDtoListContainer<ConfigurationDtoDocumentClassIndex> {


}
