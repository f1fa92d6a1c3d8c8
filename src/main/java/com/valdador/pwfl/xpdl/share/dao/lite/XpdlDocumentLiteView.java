/*
 * Read-only projection of a document's id, owner and process name, filled by the in-progress HQL
 * constructor expression.
 */
package com.valdador.pwfl.xpdl.share.dao.lite;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "userId", "processName" })))
public class XpdlDocumentLiteView {
    private Long id;
    private String userId;
    private String processName;
}
