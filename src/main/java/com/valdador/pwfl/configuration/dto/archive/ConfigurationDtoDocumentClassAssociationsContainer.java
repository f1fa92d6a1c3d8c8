package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: document class associations container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassAssociationsContainer extends ConfigurationDtoListContainer<ConfigurationDtoDocumentClassAssociation> {


}
