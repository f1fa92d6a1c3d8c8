package com.talrarex.database.workflow.activities;

import lombok.Getter;
import lombok.Setter;

/**
 * Umożliwia pobranie cech przypisania od razu w obiekcie.
 * 
 */
@Getter
@Setter
public class ActivityAssignmentMeta {
	
	Long activity;
	String resourceId;

}
