/*
 * Mutable DTO for one audit record that can be filled through the builder, the all-arguments
 * constructor or setters. Its time fields are plain longs.
 */
package com.valdador.pwfl.audit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
@Builder
@NoArgsConstructor
public class AuditDtoCore {

    private long id;
    private String userId;
    private String ipAddress;
    private String threadId;
    private String auditType;
    private long auditStarted;
    private long auditStopped;
    /**
     * Kept as its own field; nothing in this class works it out from the start and stop values.
     */
    private long auditDuration;
    private boolean auditSuccess;
    private String auditParams;
    private String auditCategory;

}
