/*
 * Contract for a processor of one hook type; plugin methods default to no-ops.
 */
package com.valdador.pwfl.hook;

import java.util.List;

public interface HookProcessor<T> {

  void initSystemHooks(List<T> hooks);

  default void addPluginHook(String pluginKey, Object hook) {
    // no implementation
  }

  default void invalidateForPlugin(String pluginKey) {
    // no implementation
  }
}
