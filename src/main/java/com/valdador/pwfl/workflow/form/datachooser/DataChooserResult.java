package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.search.Pagination;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Records a data chooser returns for the requested page, one map (mapping id -> value) a record,
 * and the number of all matching records.
 */
@Getter
public class DataChooserResult {

	private final Pagination pagination;
	private final List<Map<String, String>> data = new ArrayList<>();
	@Setter
	private long total;

	public DataChooserResult(Pagination pagination) {
		this.pagination = pagination;
	}
}
