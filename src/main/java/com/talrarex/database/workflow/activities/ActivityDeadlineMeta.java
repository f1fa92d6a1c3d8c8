package com.talrarex.database.workflow.activities;

import lombok.Getter;
import lombok.Setter;

/**
 * Umożliwia pobranie cech alertu od razu w obiekcie.
 * 
 */
@Getter
@Setter
public class ActivityDeadlineMeta {
	
	Long activity;
	String exceptionName;
	Long timeLimit;

}
