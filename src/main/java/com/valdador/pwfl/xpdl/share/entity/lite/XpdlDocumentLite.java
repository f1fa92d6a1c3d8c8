/*
 * JPA entity for a stored process map: its owner, timestamps, name and JSON content. It is the
 * parent of the share records that point back to it.
 */
package com.valdador.pwfl.xpdl.share.entity.lite;

import com.valdador.pwfl.xpdl.share.entity.share.XpdlDocumentShare;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_xpdl_document_lite")
@SequenceGenerator(name = "pm_xpdl_document_lite_id_seq", sequenceName = "pm_xpdl_document_lite_id_seq")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class XpdlDocumentLite {

    private static final String JOIN_XPDL_DOCUMENT_SHARE = "documentShares";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_xpdl_document_lite_id_seq")
    private Long id;
    @Column(name = "user_id")
    private String userId;
    @Column(name = "created_date")
    private LocalDateTime createdDate;
    @Column(name = "modified_date")
    private LocalDateTime modifiedDate;
    /**
     * Stored as a large object, so the process map JSON has no column length cap.
     */
    @Lob
    @Column(name = "process_map_json")
    private String processMapJson;
    @Column(name = "process_name")
    private String processName;
    /**
     * The share's xpdlDocument field owns the xpdl_id foreign key. Shares load only on first
     * access. Removing a document through JPA removes its shares too.
     */
    @OneToMany(mappedBy = "xpdlDocument", cascade = CascadeType.REMOVE, fetch = FetchType.LAZY)
    private List<XpdlDocumentShare> documentShares;

}
