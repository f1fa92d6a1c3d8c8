package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.workflow.process.Comment;

/**
 * Optional bean (e.g. of a plugin) consulted when a comment is added: it may reject the comment and
 * is told about every comment added.
 */
public interface CommentEvent {

	/**
	 * @return false to keep the comment from being saved
	 */
	boolean checkComment(Comment comment);

	void afterCommentAdded(Comment comment);
}
