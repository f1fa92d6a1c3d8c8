package com.valdador.plugin.framework;

import lombok.Value;

/**
 * A named thing in a version (e.g. the system "plusworkflow" 4.2), which plugins may require.
 */
@Value(staticConstructor = "of")
public class Reference {

    String key;
    Version version;

}
