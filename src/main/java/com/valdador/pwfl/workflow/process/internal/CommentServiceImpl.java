/*
 * Stores and looks up comments on workflow activities, built on the generic finder base class.
 * Creating a comment takes these steps: fill missing definition ids from the activity, validate
 * the required fields, shorten the text to the database column size, and let an optional
 * CommentEvent bean veto the save and react afterwards. Lookups by process cover the whole process
 * tree, because InternalProcessService collects the ids. canUserAddComment combines the activity
 * state, the user's assignment and a history-comments right.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.database.length.ColumnLengthUtils;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentDao;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.support.CommentEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("commentService")
@Transactional
@Provides(CommentService.class)
public class CommentServiceImpl extends BaseFinderImpl<Comment, Long, CommentDao> implements CommentService {

	@Autowired
	private InternalProcessService internalProcessService;
	
	@Autowired
	@Qualifier("transactionAwareActivityFinder")
	private ActivityFinder activityFinder;
	
	@Autowired
	private ActivityService activityService;

	@Autowired
	private MessageHelperBean messageHelper;

	/**
	 * Puts the DAO into the field inherited from BaseFinderImpl. The finder methods and the direct
	 * save and delete calls below all use that field.
	 */
	@Autowired
	public void setDao(CommentDao dao) {
		this.dao = dao;
	}

	@Override
	public List<Comment> getCommentsForProcess(String processId) {
		// The ids come from the root of the tree this process belongs to, so a subprocess id also
		// returns the comments of its parent, its siblings and its children.
		Set<String> ids = internalProcessService.getProcessAndSubProcessIds(processId);
		DetachedCriteria dc = DetachedCriteria.forClass(Comment.class);
		dc.add(Restrictions.in("processId", ids));
		return findByCriteria(dc);
	}

	public void deleteById(Long commentId) {
		Comment c = get(commentId);
		dao.delete(c);
	}

	@Override
	public Long createComment(Comment comment) {
		// Definitions are filled before validation, so a comment that carries only process and
		// activity ids still passes the definition checks.
		appendDefinitionsIfNotPresent(comment);
		validate(comment);
		comment.setComment(ensureCommentLength(comment.getComment()));
		CommentEvent ce = getCommentEvent();
		// With no CommentEvent bean the comment is always saved. Otherwise checkComment decides,
		// and a rejected comment yields a null id.
		boolean addComment = ce!=null ? addComment=ce.checkComment(comment) : true;
		Long commentId = addComment ? dao.save(comment) : null;
		// afterCommentAdded runs whenever an event bean exists, whether or not the save above
		// happened.
		if(ce != null){
			ce.afterCommentAdded(comment);
		}
		return commentId;
	}
	
	/**
	 * With fireEvent false the event bean is neither asked nor notified, and the text is not
	 * shortened to the column length. The ids are still filled and the fields still validated.
	 */
	public Long createComment(Comment comment, boolean fireEvent) {
		Long commentId = null;
		if (fireEvent) {
			commentId = createComment(comment);
		} else {			
			appendDefinitionsIfNotPresent(comment);
			validate(comment);
			commentId = dao.save(comment);
		}
		return commentId;
	}

	public boolean canUserAddComment(String processId, String activityId, String userId) {
		// All three checks always run, even when the history right alone would grant access. For
		// example, a user with the history right may comment on a closed activity that is not
		// assigned to them.
		boolean isActivityOpen = isActivityOpen(processId, activityId);
		boolean isActivityAssignedToUser = isActivityAssignedToUser(processId, activityId, userId);
		boolean hasHistoryCommentsRight = hasHistoryCommentsRight(userId, processId);
		return (isActivityOpen && isActivityAssignedToUser) || hasHistoryCommentsRight;
	}

	private boolean isActivityOpen(String processId, String activityId) {
		Activity activity = activityService.getActivity(processId, activityId);
		return ActivityState.isOpen(activity.getState());
	}

	private boolean isActivityAssignedToUser(String processId, String activityId, String userId) {
		return activityService.getAssignments(processId, activityId).stream()
				.anyMatch(assignment -> assignment.equals(userId));
	}

	private boolean hasHistoryCommentsRight(String userId, String processId) {
		String processDefId = SharkFunctions.getProcessDefId(processId);
		return Authorization.hasHistoryCommentsRight(userId, processDefId);
	}

	/**
	 * The checks run in a fixed order, and the first blank field throws. The exception carries the
	 * localized label of that field.
	 */
	private void validate(Comment comment) {
		if (StringUtils.isBlank(comment.getActivityId())) {
			throw new EmptyPropertyException(messageHelper.getMessage("Id_zadania"));
		}
		if (StringUtils.isBlank(comment.getActivityDefId())) {
			throw new EmptyPropertyException(messageHelper.getMessage("Id_definicji_zadania"));
		}
		if (StringUtils.isBlank(comment.getProcessId())) {
			throw new EmptyPropertyException(messageHelper.getMessage("Id_procesu"));
		}
		if (StringUtils.isBlank(comment.getProcessDefId())) {
			throw new EmptyPropertyException(messageHelper.getMessage("Id_definicji_procesu"));
		}
		if (StringUtils.isBlank(comment.getComment())) {
			throw new EmptyPropertyException(messageHelper.getMessage("Komentarz"));
		}
	}

	/**
	 * A text longer than the column length read for pm_activitycomments.activity_comment is cut to
	 * a prefix below that length. Shorter or equal texts come back unchanged.
	 */
	String ensureCommentLength(String comment) {
		int length = ColumnLengthUtils.getColumnLength("pm_activitycomments", "activity_comment", 4000);
		if (comment.length() > length)
			return comment.substring(0, length - 1);
		else
			return comment;
	}
	
	private void appendDefinitionsIfNotPresent(Comment comment) {
		String processDefId = comment.getProcessDefId();
		String activityDefId = comment.getActivityDefId();
		// Fills the ids only when both are null. If just one is missing, nothing is loaded and
		// validate then rejects the blank one. The activity is loaded with its process and process
		// definition so both ids can be read.
		if (processDefId == null && activityDefId == null) {			
			Activity activity = activityFinder.getActivity(comment.getProcessId(), comment.getActivityId(), "process", "processDefinition");
			comment.setProcessDefId(activity.getProcess().getProcessDefinition().getProcessDefinitionId());
			comment.setActivityDefId(activity.getActivityDefinitionId());
		}
	}
	
	private CommentEvent getCommentEvent(){
		final ApplicationContext applicationContext = SpringContext.getInstance();
		// The lookup runs on every call and includes beans from parent contexts. When several
		// CommentEvent beans exist, the first in the map's iteration order is used; null means
		// none exists.
		Map<String, CommentEvent> events = BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext, CommentEvent.class);
		CommentEvent ce = null;
		for (String key : events.keySet()) {
			ce = events.get(key);
			break;
		}
		return ce;
	}

	public List<Comment> getCommentsForActivity(String activityId) {
		DetachedCriteria dc = DetachedCriteria.forClass(Comment.class);
		dc.add(Restrictions.eq ("activityId", activityId));
		return findByCriteria(dc);
	}
}
