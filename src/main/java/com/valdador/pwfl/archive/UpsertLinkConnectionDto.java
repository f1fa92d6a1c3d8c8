package com.valdador.pwfl.archive;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One connection of a link index to a document class index to add or update; id is that of the
 * stored connection, null for a new one.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpsertLinkConnectionDto {

	private Long id;

	private Long linkId;

	private Long linkIndexId;

	private Long documentClassId;

	private Long documentClassIndexId;
}
