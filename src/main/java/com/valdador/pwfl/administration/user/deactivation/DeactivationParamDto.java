/*
 * Root of the deactivation file: the user to deactivate, the users who receive each kind of work,
 * option flags, extra transfers and the process tree.
 */
package com.valdador.pwfl.administration.user.deactivation;

import java.util.List;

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
public class DeactivationParamDto {

    private String userName;
    private String delegationUser;
    private String viewUser;
    private String reportUser;
    private String notificationUser;
    private String otherActivitiesUser;
    private String favouriteSetsUser;
    private Boolean skipSubstitutions;
    private Boolean skipNotifications;
    private Boolean performConcurrently = false;
    private List<ExtraTransferParamDto> extraTransfers;
    private List<ProcessTypeParamDto> processes;
}
