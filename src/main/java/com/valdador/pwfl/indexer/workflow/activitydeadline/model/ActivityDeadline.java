package com.valdador.pwfl.indexer.workflow.activitydeadline.model;

import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Value;

/**
 * A deadline of an activity as stored in the activity index: the deadline's exception name and the
 * time it falls due.
 */
@Value
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
public class ActivityDeadline {

    String name;
    Date date;
}
