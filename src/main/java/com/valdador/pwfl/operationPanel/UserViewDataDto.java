/*
 * Lombok bean for one row of user view data; its fields have package access, so outside code goes
 * through the generated accessors and builder.
 */
package com.valdador.pwfl.operationPanel;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@Builder
@Setter
public class UserViewDataDto {
    String viewId;
    String viewType;
    String translatedViewType;
    String viewName;
    long viewLevel;
    long id;
    String imageName;
    String viewTypeName;
}
