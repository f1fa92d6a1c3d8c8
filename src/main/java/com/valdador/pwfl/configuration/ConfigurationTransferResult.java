package com.valdador.pwfl.configuration;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Outcome of a configuration import: the warnings about elements removed from the configuration
 * before it was imported.
 */
@Getter
@Setter
public class ConfigurationTransferResult {

    private List<String> warnings = new ArrayList<>();
}
