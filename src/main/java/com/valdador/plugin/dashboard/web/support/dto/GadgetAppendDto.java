/*
 * Request data for appending a gadget: its key, string properties and placement layout.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.plugin.dashboard.web.support.GadgetAppendLayout;

import java.util.Map;

public record GadgetAppendDto(
		String key,
		Map<String, String> properties,
		GadgetAppendLayout layout) {
}
