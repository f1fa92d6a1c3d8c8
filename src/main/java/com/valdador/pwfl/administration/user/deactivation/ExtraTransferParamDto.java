/*
 * One extra transfer entry: an id paired with the name of the user that id is mapped to.
 */
package com.valdador.pwfl.administration.user.deactivation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ExtraTransferParamDto {

    private String id;
    private String value;
}
