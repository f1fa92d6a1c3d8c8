/*
 * Lists the comments of one process and saves new ones, returning their id.
 */
package com.valdador.pwfl.workflow.process;

import java.util.List;

public interface CommentService {

	List<Comment> getCommentsForProcess(String processId);

	Long createComment(Comment comment);
}
