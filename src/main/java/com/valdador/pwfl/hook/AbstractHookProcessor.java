/*
 * Holds two sources of hooks for one hook type: system hooks set from a list, and plugin hooks
 * grouped by plugin key. Hooks whose class carries @OneTime are kept apart from the rest.
 * everyHooks first runs each ordinary hook through a callback, stopping at the first failure, and
 * then runs the one-time hooks inside one Hibernate transaction. Each one-time hook is looked up
 * in a changelog by its annotation value and runs only if there is no entry or the entry says it
 * should execute. Its outcome is then merged back into the changelog under its project key.
 */
package com.valdador.pwfl.hook;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.valdador.pwfl.hook.annotation.OneTime;
import com.valdador.pwfl.hook.exception.HookExecutorException;
import com.valdador.pwfl.hook.onetime.ExecutionResult;
import com.valdador.pwfl.hook.onetime.OneTimeActionChangelog;
import com.valdador.pwfl.hook.onetime.OneTimeHookExecutionException;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.AnnotationUtils;

@Slf4j
public abstract class AbstractHookProcessor<T> implements HookProcessor<T> {

  /**
   * Replaced by initSystemHooks with the caller's own list, so removeAll afterwards changes that
   * same list object.
   */
  private List<T> hooks = new LinkedList<>();

  /**
   * LinkedListMultimap keeps entries in insertion order: values() yields plugin hooks in the order
   * they were added, and keySet() lists plugin keys by their first addition.
   */
  private Multimap<String, T> pluginHooks = LinkedListMultimap.create();

  @Override
  public void initSystemHooks(List<T> hooks) {
    this.hooks = hooks;
  }

  @Override
  public void addPluginHook(String pluginKey, Object hook) {
    // Because of erasure the cast is not checked at runtime; the type is only tested when the hook
    // is later used as T.
    pluginHooks.put(pluginKey, (T)hook);
  }

  @Override
  public void invalidateForPlugin(String pluginKey) {
    // Drops every hook registered under this key, one-time hooks included; changelog entries are
    // not touched.
    pluginHooks.removeAll(pluginKey);
  }

  /**
   * Affects the system list only; plugin hooks stay registered.
   */
  public void removeAll(List<T> hooks) {
    this.hooks.removeAll(hooks);
  }

  // Get all hooks without one time hooks.
  public List<T> getHooks() {
    // Builds a new list on each call, with system hooks first and then plugin hooks, leaving out
    // every @OneTime hook.
    return Stream.concat(hooks.stream(), pluginHooks.values().stream())
                 .filter(this::isNotOneTimeHook)
                 .collect(Collectors.toList());
  }

  // Get all one time hooks with plugin keys. One time hook from plusworkflow project has key plusworkflow.
  public Map<String, Collection<T>> getOneTimeHooks() {
    // Keys with no one-time hooks are left out, so an empty map means there are no one-time hooks
    // anywhere.
    final Multimap<String, T> oneTimeHooks = LinkedListMultimap.create();

    final List<T> plusworkflowOneTimeHooks = hooks.stream()
                                            .filter(this::isOneTimeHook)
                                            .collect(Collectors.toList());
    if (!plusworkflowOneTimeHooks.isEmpty()) {
      // System one-time hooks are grouped under the fixed key plusworkflow, which is later saved
      // as their changelog project.
      oneTimeHooks.putAll("plusworkflow", plusworkflowOneTimeHooks);
    }

    for (String pluginKey : pluginHooks.keySet()) {
      final List<T> pluginOneTimeHooks = pluginHooks.get(pluginKey).stream()
                                                    .filter(this::isOneTimeHook)
                                                    .collect(Collectors.toList());
      if (!pluginOneTimeHooks.isEmpty()) {
        oneTimeHooks.putAll(pluginKey, pluginOneTimeHooks);
      }
    }

    return oneTimeHooks.asMap();
  }

  /**
   * Ordinary hooks run before one-time hooks; a failure in any ordinary hook is wrapped in
   * HookExecutorException and stops the loop, so no one-time hook runs in that call.
   */
  protected void everyHooks(HookCallback<T> hookTask) {
    // execute every hooks
    for (T hook : getHooks()) {
      try {
        log.info("Executing hook: {}", hook.getClass());
        hookTask.doWithHook(hook);
      } catch (Exception e) {
        throw new HookExecutorException("Error during executing hook: " + hook.getClass(), e);
      }
    }
    // execute one time hooks (one time hook has @OneTime annotation) if they were not executed before
    everyOneTimeHooks(hookTask);
  }

  /*
   * All one time hooks are executed within a single Hibernate transaction.
   */
  private void everyOneTimeHooks(HookCallback<T> hookTask) {
    final Map<String, Collection<T>> oneTimeHooks = getOneTimeHooks();

    // Returns before opening a transaction when there is nothing to run.
    if (oneTimeHooks.isEmpty()) {
      return;
    }

    TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
      oneTimeHooks.forEach((project, hooks) -> hooks.forEach(hook -> {
        // ona is never null here because getOneTimeHooks keeps only classes where this same lookup
        // found @OneTime; its value is the changelog id.
        OneTime ona = AnnotationUtils.findAnnotation(hook.getClass(), OneTime.class);
        String key = ona.value();
        try {
          // When the changelog entry exists and shouldExecute is false, the hook is passed over
          // and nothing is written.
          if (shouldExecuteOneTimeHook(key)) {
            hookTask.doWithHook(hook);
            saveOrUpdateAction(key, project, ExecutionResult.EXECUTED, null);
            log.info(
                     "Hook: " + hook.getClass() + " was marked as EXECUTED.");
          }
        } catch (OneTimeHookExecutionException e) {
          // This exception does not stop the loop: it is recorded as SKIPPED or NOT_EXECUTED and
          // the next hook runs.
          ExecutionResult result = e.isSkipExecution() ? ExecutionResult.SKIPPED
              : ExecutionResult.NOT_EXECUTED;
          saveOrUpdateAction(key, project, result, null);
          log.error(e.getMessage(), e);
          log.info("Hook: " + hook.getClass() + " was marked as " + result + ".");
        } catch (Exception e) {
          // Any other exception is recorded as NOT_EXECUTED and then rethrown out of the
          // transaction callback, so later one-time hooks in this call do not run.
          saveOrUpdateAction(key, project, ExecutionResult.NOT_EXECUTED, null);
          log.error(
                    "Hook: " + hook.getClass() + " was marked as NOT_EXECUTED.");
          throw new HookExecutorException("Error during executing hook: " + hook.getClass(), e);
        }
      }));
    });
  }

  private boolean isOneTimeHook(T hook) {
    return AnnotationUtils.findAnnotation(hook.getClass(), OneTime.class) != null;
  }

  private boolean isNotOneTimeHook(T hook) {
    return !isOneTimeHook(hook);
  }

  private boolean shouldExecuteOneTimeHook(String key) {
    // Looks up the changelog entry by key; null means the hook has never been recorded.
    final OneTimeActionChangelog action = com.valdador.pwfl.util.ServiceFactory
        .<OneTimeActionChangelog, String>getCustomService(OneTimeActionChangelog.class,
                                                          String.class).get(key);
    return action == null || action.shouldExecute();
  }

  private void saveOrUpdateAction(String key, String project, ExecutionResult result,
      String message) {
    // A full record is built on each call, so the merge replaces the date, result, project and
    // message of any earlier entry with the same id.
    final OneTimeActionChangelog action = OneTimeActionChangelog.builder()
        .id(key)
        .executionDate(new Date())
        .executionResult(result)
        .project(project)
        .message(message)
        .build();

    // merge covers both cases with one call: a first record for a new key and an update of an
    // existing one.
    com.valdador.pwfl.util.ServiceFactory.<OneTimeActionChangelog, String>getCustomService(
        OneTimeActionChangelog.class,
        String.class)
        .getSession()
        .merge(action);
  }

  /**
   * Applied to each hook by everyHooks; the concrete processor decides which hook method the
   * callback calls.
   */
  public interface HookCallback<T> {

    void doWithHook(T hook);
  }
}
