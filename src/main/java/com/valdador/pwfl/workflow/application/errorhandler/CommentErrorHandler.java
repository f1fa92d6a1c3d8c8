/*
 * Keeps a configurable comment and saves it as a Comment record on a given process activity
 * through CommentService. BlockErrorHandler, a subclass, calls addCommentToActivity with the
 * process and activity ids from the active workflow context. Both services are looked up from
 * SpringContext on each call.
 */
package com.valdador.pwfl.workflow.application.errorhandler;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.util.Date;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Error handler that leaves its (resolved) comment on the activity whose application failed.
 */
@Data
@Slf4j
public abstract class CommentErrorHandler {

	private String comment;

	/**
	 * Adds the comment (when there is one) to the activity, as written by the activity's performer.
	 */
	protected void addCommentToActivity(String processId, String activityId) {
		// A null, empty or whitespace-only comment saves nothing and skips both service lookups.
		if (StringUtils.isBlank(comment)) {
			return;
		}
		Activity activity = SpringContext.getBean(ActivityFinder.class).getActivity(processId, activityId, "process");
		Comment activityComment = new Comment();
		activityComment.setProcessId(processId);
		activityComment.setActivityId(activityId);
		// When no activity is found, the comment is still saved, but with only the process and
		// activity ids set.
		if (activity != null) {
			activityComment.setProcessDefId(activity.getProcess().getProcessDefinition().getProcessDefinitionId());
			activityComment.setActivityDefId(activity.getActivityDefinitionId());
			activityComment.setUserId(activity.getResourceId());
		}
		activityComment.setComment(comment);
		// The date is taken when the comment is saved, not when the handler was configured.
		activityComment.setCommentDate(new Date());
		SpringContext.getBean(CommentService.class).createComment(activityComment);
		log.info("Comment added to activity [{}] of process [{}]", activityId, processId);
	}
}
