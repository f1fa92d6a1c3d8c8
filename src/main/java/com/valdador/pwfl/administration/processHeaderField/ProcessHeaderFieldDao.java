/*
 * Persistence access for ProcessHeaderField entities. It lists the fields of one process
 * definition and finds a single one by its type.
 */
package com.valdador.pwfl.administration.processHeaderField;

import com.valdador.pwfl.support.EditableDao;
import java.util.List;
import java.util.Optional;

public interface ProcessHeaderFieldDao extends EditableDao<ProcessHeaderField, Long> {

	Optional<ProcessHeaderField> getProcessHeaderField(String processDefId, ProcessHeaderFieldType type);

	List<ProcessHeaderField> getProcessHeaderFields(String processDefId);
}
