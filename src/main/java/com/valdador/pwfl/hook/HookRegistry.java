/*
 * At startup, finds every HookProcessor bean and maps it to the hook interface named in its
 * @HookType annotation. It then fills each processor with all beans of that interface that carry
 * @Hook, sorted by OrderComparator. Afterwards the map routes plugin hook registration, plugin
 * removal and hook lookups to the matching processor. register must have run before any other
 * public method, since each of them reads the map it builds.
 */
package com.valdador.pwfl.hook;

import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.hook.annotation.HookType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.OrderComparator;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class HookRegistry {

  @Autowired
  private ApplicationContext applicationContext;

  private Map<Class<?>, HookProcessor<?>> hookProcessors;

  @PostConstruct
  @SuppressWarnings({"rawtypes", "unchecked"})
  public void register() {
    hookProcessors = new HashMap<>();
    Map<String, HookProcessor> processors = applicationContext.getBeansOfType(HookProcessor.class);
    for (String processorKey : processors.keySet()) {
      HookProcessor processor = processors.get(processorKey);

      Class<?> hookClass = resolveProcessorHookClass(processorKey, processor);

      // put returns the previous value, so a second processor claiming the same interface fails
      // startup.
      if (hookProcessors.put(hookClass, processor) != null) {
        throw new IllegalStateException("Inny procesor dla klasy '" + hookClass + "' został już zarejestrowany.");
      }
      initProcessor(hookClass, processor);
    }
  }

  private Class<?> resolveProcessorHookClass(String processorKey, HookProcessor processor) {
    HookType type = AnnotationUtils.findAnnotation(processor.getClass(), HookType.class);
    if (type == null) {
      throw new IllegalArgumentException("Klasa procesora '" + processorKey + "' nie posiada adnotacji 'HookType'.");
    }

    Class<?> hookClass = type.value();
    // The processor must implement the interface it declares, which is what lets invoke hand the
    // processor back typed as that interface.
    if (!hookClass.isAssignableFrom(processor.getClass())) {
      throw new IllegalArgumentException("Klasa procesora '" + processorKey + "' nie implementuje interfejsu podanego w adnotacji.");
    }

    return hookClass;
  }

  public void registerPluginHooks(String pluginKey, Collection<Object> hookImplementations) {
    hookImplementations.forEach(hookImplementation -> {
      Class<?> hookImplementationClass = hookImplementation.getClass();
      // HashMap iteration order decides which processor is picked when a hook class implements
      // more than one registered interface.
      HookProcessor<?> processor = hookProcessors.entrySet().stream()
          .filter(entry -> entry.getKey().isAssignableFrom(hookImplementationClass))
          .map(Map.Entry::getValue)
          .findFirst()
          .orElseThrow(() -> new IllegalArgumentException("Cannot find hook processor for class " + hookImplementationClass));
      processor.addPluginHook(pluginKey, hookImplementation);
    });
  }

  public void invalidatePluginHooks(String pluginKey) {
    hookProcessors.values().forEach(processor -> processor.invalidateForPlugin(pluginKey));
  }

  public <T> T invoke(Class<T> hookClass) {
    // Returns the processor itself, typed as the hook interface; for an unregistered class the
    // lookup gives null and the log line then throws NullPointerException.
    T processor = (T) hookProcessors.get(hookClass);
    log.info("Invoke hook processor '{}'", processor.getClass().getName());
    return processor;
  }

  public <T> boolean hasHooks(Class<T> hookClass) {
    // The cast assumes the processor extends AbstractHookProcessor; since getHooks excludes
    // one-time hooks, a type whose only hooks are @OneTime reports false.
    AbstractHookProcessor<T> processor = (AbstractHookProcessor<T>) hookProcessors.get(hookClass);
    return !processor.getHooks().isEmpty();
  }

  private <T> void initProcessor(Class<T> hookClass, HookProcessor<T> processor) {
    List<T> hooks = new ArrayList<>();
    Map<String, T> allHooks = applicationContext.getBeansOfType(hookClass);
    for (String key : allHooks.keySet()) {
      T hook = allHooks.get(key);
      // A bean without @Hook is skipped if it carries @HookType, which covers the processor itself
      // because it implements the interface too; any other such bean fails startup.
      Hook ha = AnnotationUtils.findAnnotation(hook.getClass(), Hook.class);
      if (ha == null) {
        HookType ht = AnnotationUtils.findAnnotation(hook.getClass(), HookType.class);
        if (ht == null) {
          throw new IllegalArgumentException("Klasa hooka '" + key + "' nie posiada adnotacji 'Hook'.");
        } else {
          continue;
        }
      }
      hooks.add(hook);
    }
    // order hooks
    OrderComparator.sort(hooks);
    // OrderComparator sorts the list in place using only the Ordered interface, with non-Ordered
    // beans last, before the processor receives it.
    processor.initSystemHooks(hooks);
  }
}
