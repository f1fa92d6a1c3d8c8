/*
 * Immutable snapshot of a process for indexing, filled through its builder: identifiers,
 * definition version, language-keyed name and description maps, state, lifecycle dates, object
 * version and initiator. Lombok also generates a private no-argument constructor that sets every
 * field to null.
 */
package com.valdador.pwfl.indexer.workflow.process.model;

import com.valdador.pwfl.indexer.workflow.user.model.UserModel;
import com.valdador.pwfl.workflow.process.ProcessState;

import java.util.Date;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
public class ProcessDetails {

    String processId;
    String packageId;
    String processDefId;
    Long packageVersion;
    /**
     * Language to text, plus a "key" entry holding the untranslated value.
     */
    Map<String, String> name;
    Map<String, String> description;
    ProcessState state;
    Date createdDate;
    Date startedDate;
    Date endDate;
    Date deadlineDate;
    Long version;
    UserModel initiator;
}
