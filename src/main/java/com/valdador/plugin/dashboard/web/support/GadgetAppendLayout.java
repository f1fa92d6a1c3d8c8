/*
 * Where to place an appended gadget; width, height and target id may be null.
 */
package com.valdador.plugin.dashboard.web.support;

import javax.annotation.Nullable;

public record GadgetAppendLayout(
	GadgetAppendType appendType,
	@Nullable Integer width,
	@Nullable Integer height,
	@Nullable Long targetGadgetId) {
}
