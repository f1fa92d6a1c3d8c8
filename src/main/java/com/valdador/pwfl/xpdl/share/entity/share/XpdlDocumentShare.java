/*
 * JPA entity recording one share of a process map document. It links to its parent document
 * through the xpdl_id column and holds a user, a comment, a UTC comment time and a share state
 * stored as text.
 */
package com.valdador.pwfl.xpdl.share.entity.share;

import com.valdador.pwfl.xpdl.share.entity.lite.XpdlDocumentLite;
import com.valdador.pwfl.xpdl.share.entity.share.state.XpdlShareState;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_xpdl_document_share")
@SequenceGenerator(name = "pm_xpdl_document_share_id_seq", sequenceName = "pm_xpdl_document_share_id_seq")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class XpdlDocumentShare {

    /**
     * Column length for the share comment, exposed so callers can check input against it before
     * saving.
     */
    public static final int ACCEPTANCE_COMMENT_OR_DESCRIPTION_LENGTH = 4000;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_xpdl_document_share_id_seq")
    private Long id;
    /**
     * Owning side of the document relation. The parent is loaded lazily, only when first read.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "xpdl_id")
    private XpdlDocumentLite xpdlDocument;
    @Column(name = "user_id")
    private String userId;
    @Column(name = "comment_date")
    private LocalDateTime commentDateUTc; // UTC TIME
    @Column(name = "xpdl_share_comment", length = ACCEPTANCE_COMMENT_OR_DESCRIPTION_LENGTH)
    private String comment;
    /**
     * Persisted by constant name, so renaming a constant breaks existing rows, while reordering
     * constants does not.
     */
    @Column(name = "state")
    @Enumerated(EnumType.STRING)
    private XpdlShareState state;

}
