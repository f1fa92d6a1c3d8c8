/*
 * Mutable holder of audit filter criteria: user, IP address and thread texts, a list of audit
 * types with a flag, from/to bounds for start time, stop time and duration, an optional success
 * flag and detail text.
 */
package com.valdador.pwfl.audit;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FilterConfigCore {

    private String userId = "";
    private String ipAddress = "";
    private String threadId = "";
    private List<String> auditTypes = new ArrayList<>();
    private long auditStartedFrom;
    private long auditStartedTo;
    private long auditStoppedFrom;
    private long auditStoppedTo;
    private long auditDurationFrom;
    private long auditDurationTo;
    /**
     * Boxed so that null is a third state besides true and false.
     */
    private Boolean auditSuccess = null;
    private String auditDetails = "";

    private boolean auditTypesBlackList;
}
