package com.valdador.pwfl.component;

import lombok.Value;

/**
 * Where components come from: the system ("plusworkflow") or a plugin, by key and name.
 */
@Value
public class ComponentSource {

    String id;
    String name;

}
