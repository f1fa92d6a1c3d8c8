/*
 * Joins the conditions of several index filters with one operator and collects their parameters
 * under matching suffixed names.
 */
package com.valdador.pwfl.archive.search;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.valdador.pwfl.search.LogicOperator;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Filters joined with one logic operator, in brackets. The n-th inner filter's parameter is
 * named after the group's: parameterName + "_" + n.
 */
@Getter
@AllArgsConstructor
public class GroupIndexFilter implements IndexFilter {

	private final List<? extends IndexFilter> filters;

	private final LogicOperator operator;

	@Override
	public String getCondition(String parameterName) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < filters.size(); i++) {
			if (i > 0)
				sb.append(" ").append(operator.name().toLowerCase()).append(" ");
			// With an operator named OR and parameter p, filters on indexes 1 and 2 give
			// ((idx.idx0001 = :p_0) or (idx.idx0002 = :p_1)). An empty list gives ().
			sb.append("(").append(filters.get(i).getCondition(parameterName + "_" + i)).append(")");
		}
		return sb.append(")").toString();
	}

	@Override
	public Object getValue() {
		// Values are bound through getParameters, which uses the same suffixed names as
		// getCondition.
		return null;
	}

	@Override
	public Map<String, Object> getParameters(String parameterName) {
		Map<String, Object> parameters = new LinkedHashMap<>();
		for (int i = 0; i < filters.size(); i++)
			parameters.putAll(filters.get(i).getParameters(parameterName + "_" + i));
		return parameters;
	}
}
