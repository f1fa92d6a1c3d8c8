package com.talrarex.database.workflow.activities;

import com.talrarex.database.workflow.WorkflowDataMeta;

import lombok.Getter;
import lombok.Setter;

/**
 * Umożliwia pobranie pól danych bezpośrednio w obiekcie czynności.
 * 
 */
@Getter
@Setter
public class ActivityDataMeta extends WorkflowDataMeta {

    Long activity;

}
