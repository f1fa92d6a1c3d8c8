// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.repositorypersistence.data;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** A stored XPDL package version (table xpdls). */
@Getter
@Setter
@Entity
@Table(name = "xpdls")
public class XPDL {

	@Id
	@Column(name = "objectid")
	private Long objectId;

	@Column(name = "xpdlid")
	private String xpdlId;

	@Column(name = "xpdlversion")
	private String xpdlVersion;

	@Column(name = "xpdluploadtime")
	private Timestamp xpdlUploadTime;

	@OneToMany(mappedBy = "xpdl", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	@OrderBy("cnt")
	private List<XPDLData> xpdlDatas = new ArrayList<>();
}
