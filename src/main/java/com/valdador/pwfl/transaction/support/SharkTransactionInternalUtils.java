/*
 * Static helpers that find process and activity data objects among the entities held by an
 * extended Shark transaction and read their object id and version. The find methods scan the
 * entities of one type in order and return null when none matches. The get methods build on them
 * and throw IllegalStateException on a miss instead. Two further helpers narrow a
 * SharkTransaction, or the transaction manager, to their extended or internal types.
 */
package com.valdador.pwfl.transaction.support;

import com.lutris.dods.builder.generator.query.DataObjectException;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.instancepersistence.data.ActivityDO;
import org.enhydra.shark.instancepersistence.data.ProcessDO;
import org.springframework.util.Assert;

public abstract class SharkTransactionInternalUtils {


  /**
   * A null argument fails the assertion with IllegalArgumentException. Any other implementation
   * throws IllegalStateException naming its class.
   */
  public static ExtendedSharkTransaction getAsExtendedSharkTransaction(SharkTransaction transaction) {
    Assert.notNull(transaction, "Transaction must not be null");
    if (transaction instanceof ExtendedSharkTransaction) {
      return (ExtendedSharkTransaction) transaction;
    } else {
      throw new IllegalStateException("Given SharkTransaction [" + transaction.getClass().getName() + "]" +
          " expected to be subclass of [" + ExtendedSharkTransaction.class + "]." +
          " Please check PlusWorkflow.conf configuration file");
    }
  }

  public static InternalSharkTransactionManager getInternalSharkTransactionManager() {
    // Unchecked cast, so a manager of any other type throws ClassCastException here.
    return (InternalSharkTransactionManager) SharkTransactionUtils.getTransactionManager();
  }

  public static ProcessDO findProcessDO(String processId, ExtendedSharkTransaction transaction) {
    // Rejects null, empty or blank ids before scanning.
    Assert.hasText(processId, "ProcessId must not be null");

    // Linear scan over the transaction's entities; the first match is returned.
    for (ProcessDO processDO : transaction.getEntities(ProcessDO.class)) {
      try {
        // An entity whose id cannot be read (DataObjectException) is skipped rather than reported.
        if (processId.equals(processDO.getId())) {
          return processDO;
        }
      } catch (DataObjectException e) {
        // do nothing
      }
    }
    // null means no process entity in this transaction has that id.
    return null;
  }

  public static ActivityDO findActivityDO(String processId, String activityId, ExtendedSharkTransaction transaction) {
    Assert.hasText(processId, "Process id must not be empty");
    Assert.hasText(activityId, "Activity id must not be empty");

    for (ActivityDO activityDO : transaction.getEntities(ActivityDO.class)) {
      try {
        // Both ids must match, so an activity with the same id under another process is not
        // returned.
        if (processId.equals(activityDO.getProcessId()) && activityId.equals(activityDO.getId())) {
          return activityDO;
        }
      } catch (DataObjectException e) {
        // do nothing
      }
    }
    return null;
  }

  public static Long getProcessObjectId(String processId, ExtendedSharkTransaction transaction) {
    ProcessDO processDO = findProcessDO(processId, transaction);
    if (processDO != null) {
      // Object id read through BigDecimal and returned as a long.
      return processDO.get_OId().toBigDecimal().longValue();
    }
    // Unlike findProcessDO, a miss is treated as an error here.
    throw new IllegalStateException("Process [" + processId + "] not found in given transaction");
  }

  public static Long getProcessObjectVersion(String processId, ExtendedSharkTransaction transaction) {
    ProcessDO processDO = findProcessDO(processId, transaction);
    if (processDO != null) {
      return (long) processDO.getVersion();
    }
    throw new IllegalStateException("Process [" + processId + "] not found in given transaction");
  }

  public static Long getActivityObjectId(String processId, String activityId, ExtendedSharkTransaction transaction) {
    ActivityDO activityDO = findActivityDO(processId, activityId, transaction);
    if (activityDO != null) {
      return activityDO.get_OId().toBigDecimal().longValue();
    }
    // Message names the pair as process:activity.
    throw new IllegalStateException("Activity [" + processId + ":" + activityId + "] not found in given transaction");
  }

  public static Long getActivityObjectVersion(String processId, String activityId, ExtendedSharkTransaction transaction) {
    ActivityDO activityDO = findActivityDO(processId, activityId, transaction);
    if (activityDO != null) {
      return (long) activityDO.getVersion();
    }
    throw new IllegalStateException("Activity [" + processId + ":" + activityId + "] not found in given transaction");
  }
}
