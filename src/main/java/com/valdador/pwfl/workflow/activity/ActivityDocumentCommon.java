package com.valdador.pwfl.workflow.activity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * A document link of a process or activity, the same whether read through Hibernate
 * (ActivityDocument) or from the engine's transaction (ActivityDocumentDo).
 */
@Getter
@AllArgsConstructor
@Builder(toBuilder = true)
public class ActivityDocumentCommon {

	private final Long fileId;

	private final Long fileVersionId;

	private final String processId;

	/**
	 * null for a document of the process itself.
	 */
	private final String activityId;

	private final Long userId;

	private final Date uploadDate;

	public boolean isActivityDocument() {
		return activityId != null;
	}
}
