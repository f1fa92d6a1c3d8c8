/*
 * Search-side mirror of the workflow TransferType values, with each constant wrapping exactly one
 * of them. fromTransferType does the reverse lookup by linear scan.
 */
package com.valdador.pwfl.search.results;

import com.valdador.pwfl.workflow.assignment.TransferType;

public enum AdvancedProcessSearchSubstitutionType {

    SUBSTITUTION(TransferType.SUBSTITUTION),
    DEACTIVATION(TransferType.DEACTIVATION),
    MOVE(TransferType.MOVE);

    private final TransferType transferType;

    AdvancedProcessSearchSubstitutionType(TransferType transferType){
        this.transferType = transferType;
    }

    public static AdvancedProcessSearchSubstitutionType fromTransferType(TransferType transferType){
        for (AdvancedProcessSearchSubstitutionType advancedProcessSearchSubstitutionType : AdvancedProcessSearchSubstitutionType.values()) {
           // equals is called on the stored constant, so a null argument gives false rather than
           // throwing.
           if(advancedProcessSearchSubstitutionType.transferType.equals(transferType)){
               return advancedProcessSearchSubstitutionType;
           }
        }

        // Reached when no constant wraps the given type, including null, so callers must handle a
        // null result.
        return null;
    }
}
