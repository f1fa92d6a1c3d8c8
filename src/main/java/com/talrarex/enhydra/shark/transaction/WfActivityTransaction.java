/*
 * Marker interface adding nothing to SharkTransaction; deprecated and marked for removal.
 */
package com.talrarex.enhydra.shark.transaction;

import org.enhydra.shark.api.SharkTransaction;

@Deprecated(since = "4.2", forRemoval = true)
public interface WfActivityTransaction extends SharkTransaction {

}
