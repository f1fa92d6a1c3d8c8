/*
 * Decides whether a user may view an activity's history. A correct key for the activity grants
 * access outright; otherwise the decision falls to CheckProcessAccess for the whole process. Lock
 * timeouts, whether thrown as ProcessLockTimeoutException or found as the root cause, surface as
 * ProcessLockTimeoutException, and other failures are logged and deny access. The request-facing
 * method turns a denial into a localized message stored in the "message" request attribute.
 */
package com.valdador.pwfl.workflow;

import com.talrarex.enhydra.shark.exception.LockTimeoutException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.workflow.process.internal.exception.ProcessLockTimeoutException;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provide methods to check user access to view given activity
 * if he has theirs right to view full process in first place or
 * if he is user assigned to activity.
 *
 */

@Service
public class CheckActivityAccess {

	private static Logger log = LoggerFactory.getLogger(CheckActivityAccess.class);

	@Autowired
	private CheckProcessAccess checkProcessAccess; 
	
	@Autowired
	private ShaKey activityKey;
	
	
	/**
	 * Takes the key from the "key" request parameter; on denial it logs the message, sets it on
	 * the request and returns false so the caller can render the error.
	 */
	public boolean validateIfUserAllowedToViewActivityHistoryAndSetErrorMessage(final HttpServletRequest request, String userName, String procId,
			String activityId) {
		if (canUserViewActivityHistory(userName, procId, activityId, request.getParameter("key"))) {
			return true;
		}
		
		String message = MessageHelper.getOptionalMessage("error.processaccess.view.no", procId) + ".";
		log.info(message);
		request.setAttribute("message", message);
		return false;
	}
	
	@Transactional
	public boolean canUserViewActivityHistory(String userName, String processId, String activityId, String key) {
		try {
			// Checked first, so a matching key grants access without consulting the user's process
			// rights at all.
			if (activityKey.isCorrect(key, activityId)) {
				return true;
			}
			
			if ( ! checkProcessAccess.canUserViewProcessHistoryWithTimeout(userName, processId)) {
				return false;
			}
			
			return true;
		} catch (ProcessLockTimeoutException e) {
			throw e;
		} catch (Exception e) {
			Throwable rootCause = ExceptionUtils.getRootCause(e);
			// A lock timeout at the bottom of the cause chain is rethrown as the process-level
			// exception carrying the locked process id.
			if (rootCause instanceof LockTimeoutException) {
				LockTimeoutException lockException = (LockTimeoutException) rootCause;
				throw new ProcessLockTimeoutException(lockException.getProcessId(), e);
			}
			log.error("Not possible to check user [{}] access due to : ", userName, e);
			return false;			
		}
	}
	
}
