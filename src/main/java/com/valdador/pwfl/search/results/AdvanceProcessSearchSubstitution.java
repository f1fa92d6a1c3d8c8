/*
 * Describes a user tied to a substitution, deactivation or move by user name, full name and kind.
 * The annotated constructor lets name-based binders such as Jackson create it.
 */
package com.valdador.pwfl.search.results;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"userName","fullName","substitutionType"}))
@NoArgsConstructor
@Getter
@Setter
public class AdvanceProcessSearchSubstitution {

    private String userName;
    private String fullName;
    private AdvancedProcessSearchSubstitutionType substitutionType;
}
