package com.valdador.pwfl.archive.util;

import com.valdador.pwfl.archive.WfFile;

import lombok.Builder;
import lombok.Getter;

/**
 * The file saved by FileSaver and whether it was stored as a new version of an existing document.
 */
@Getter
@Builder
public class AddFileResultMeta {

	private final WfFile file;

	private final boolean savedAsNewVersion;
}
