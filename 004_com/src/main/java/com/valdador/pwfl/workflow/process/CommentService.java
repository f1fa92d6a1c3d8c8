package com.valdador.pwfl.workflow.process;

import java.util.List;

public interface CommentService {

	void setDao(CommentDao dao);

	List<Comment> getCommentsForProcess(String processId);

	void deleteById(Long commentId);

	Long createComment(Comment comment);

	Long createComment(Comment comment, boolean fireEvent);

	boolean canUserAddComment(String processId, String activityId, String userId);

	List<Comment> getCommentsForActivity(String activityId);
}
