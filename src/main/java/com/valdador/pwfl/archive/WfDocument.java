package com.valdador.pwfl.archive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document of the archive: a row of its document class's index table (pm_idx000&lt;class id&gt;)
 * with the file it describes and its index values.
 */
@Getter
@Setter
@NoArgsConstructor
public class WfDocument implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Id of the row in the class's index table.
	 */
	private Long id;

	private Long documentClassId;

	private WfFile file;

	private WfFileVersion version;

	private boolean expired;

	private Date expirationDate;

	private List<IndexInfo> indexes = new ArrayList<>();

	public Long getFileId() {
		return file != null ? file.getId() : null;
	}

	public void addIndex(IndexInfo index) {
		indexes.add(index);
	}

	/**
	 * The value of the index with the given id, null when the document has none.
	 */
	public IndexInfo getIndexById(Long indexId) {
		return indexes.stream().filter(index -> index.getId().equals(indexId)).findFirst().orElse(null);
	}
}
