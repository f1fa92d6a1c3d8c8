/*
 * Editable persistence access to Comment rows, keyed by their generated Long id.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.EditableDao;

public interface CommentDao extends EditableDao<Comment, Long> {

}
