/*
 * Whether a condition matched, plus indexes of matching table cells.
 */
package com.valdador.pwfl.web.support.distinction;

import java.util.List;

public record CompareResult(boolean result, List<Integer> tableVariableIndexes) {
}
