/*
 * Holds one performer's display data plus that performer's substitutions, using the same user
 * fields as the initiator type.
 */
package com.valdador.pwfl.search.results;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AdvanceProcessSearchPerformer {

    private String userName;
    private String fullName;
    private boolean hasAvatar;
    private String backgroundColor;
    /**
     * The empty-list default applies only through the no-args constructor; the builder and the
     * all-args constructor set whatever value they are given.
     */
    private List<AdvanceProcessSearchSubstitution> substitutions = new ArrayList<>();

}
