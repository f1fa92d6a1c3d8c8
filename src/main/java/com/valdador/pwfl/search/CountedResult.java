package com.valdador.pwfl.search;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Jedna strona wyników wraz z liczbą wszystkich pasujących wierszy.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CountedResult<T> {

	private long total;

	private List<T> data;
}
