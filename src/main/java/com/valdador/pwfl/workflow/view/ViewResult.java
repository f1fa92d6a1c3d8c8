package com.valdador.pwfl.workflow.view;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.translation.LocalizedString;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Result of evaluating a view: its columns and one page of rows, or the failure that stopped it.
 */
@Getter
@Builder
public class ViewResult {

	private final List<ViewResultColumn> columns;
	private final CountedResult<ViewResultRow> rows;
	private final boolean failure;
	private final LocalizedString failureMessage;

	public long getTotal() {
		return rows.getTotal();
	}

	public List<ViewResultRow> getData() {
		return rows.getData();
	}
}
