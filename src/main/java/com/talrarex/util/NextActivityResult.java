/*
 * Pairs the optional next workflow activity with how to forward. The single-activity constructor
 * picks ACTIVITY when given one and DEFAULT_VIEW for null.
 */
package com.talrarex.util;

import java.util.Optional;

import org.enhydra.shark.api.client.wfmodel.WfActivity;

public record NextActivityResult(Optional<WfActivity> nextActivity, ForwardType forwardType) {
  public NextActivityResult(WfActivity nextActivity) {
    this(Optional.ofNullable(nextActivity), nextActivity != null ? ForwardType.ACTIVITY : ForwardType.DEFAULT_VIEW);
  }
  public NextActivityResult(ForwardType forwardType) {
    this(Optional.empty(), forwardType);
  }
  public enum ForwardType {
    ACTIVITY, DEFAULT_VIEW, NONE
  }
}
