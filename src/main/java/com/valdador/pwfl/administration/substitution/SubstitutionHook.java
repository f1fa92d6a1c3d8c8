package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.List;

/**
 * Hook consulted when substitutions are created and used: it may refuse a substitution, limit the
 * processes and substitutes offered, and decide whether a substitute gets the activities.
 */
public interface SubstitutionHook {

    boolean confirmCreateSubstitution(String userName, Substitution substitution);

    void substitutionAdded(String userName, Substitution substitution);

    List<ProcessType> filterProcesses(String username, List<ProcessType> processes);

    boolean shouldAssign(String userName, String processDefId);

    List<User> getSubstitutes(String userName, String substitutedUser);
}
