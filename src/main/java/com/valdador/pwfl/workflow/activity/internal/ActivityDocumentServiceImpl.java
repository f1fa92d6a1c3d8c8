/*
 * Keeps the links between archive files and workflow processes or activities consistent in two
 * stores: rows read and deleted through Hibernate criteria, and ActivityDocumentDo entities held
 * by the current Shark transaction. Detach and delete methods clear matching links from both
 * stores, and every detach path ends by invalidating the document search cache.
 * getProcessAndActivityDocuments merges both stores into one mutable list, which
 * rewriteProcessDocuments uses to avoid duplicates before it adds new Shark entities. The
 * existsFileId* methods answer access questions with native SQL whose user conditions and bound
 * parameters are built from the same set of user names.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.google.common.collect.Lists;
import com.lutris.appserver.server.sql.DatabaseManagerException;
import com.lutris.appserver.server.sql.ObjectIdException;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.shark.ActivityDocumentDo;
import com.valdador.pwfl.support.EntityScroll;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ComponentFactory;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityDocumentCommon;
import com.valdador.pwfl.workflow.activity.ActivityDocumentDao;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.Process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.enhydra.shark.api.SharkTransaction;
import org.hibernate.FetchMode;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.type.LongType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Inherits find, save, delete and scroll from EditableServiceImpl, all working through the dao set
 * in setDao.
 */
@Service("activityDocumentService")
@Provides(ActivityDocumentService.class)
@Slf4j
public class ActivityDocumentServiceImpl
		extends EditableServiceImpl<ActivityDocument, Long, ActivityDocumentDao> implements ActivityDocumentService {

	@Autowired
	HibernateTransactionManager htm;

	/**
	 * Every Shark-side step first checks isSharkTransactionActive() on this manager, so the
	 * Hibernate-side work still runs when no Shark transaction is open.
	 */
	@Autowired
	private InternalSharkTransactionManager txManager;

	@Autowired
	private DocumentService ds;

	/**
	 * Invalidated completely after each detach, so cached search results stop showing a file on a
	 * process it has left.
	 */
	@Autowired
	private DocumentSearchCache documentSearchCache;

	@Autowired
	private MessageHelperBean messageHelper;

	/**
	 * Stores the injected DAO in the inherited field that findOne, findByCriteria and
	 * super.save/super.delete rely on.
	 */
	@Autowired
	public void setDao(ActivityDocumentDao dao) {
		this.dao = dao;
	}

	@Override
	public Long save(ActivityDocument ad) {
		// the same version of the file already attached to the activity is not saved again
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		// The duplicate check runs only when both activity and version are set; process-level
		// links or links without a version are always passed to super.save.
		if (ad.getActivity() != null && ad.getVersion() != null) {
			dc.createAlias("activity", "activity", JoinType.LEFT_OUTER_JOIN);
			dc.createAlias("file", "file");
			dc.add(Restrictions.eq("activity.activityId", ad.getActivity().getActivityId()));
			dc.add(Restrictions.eq("file.id", ad.getFile().getId()));
			// findOne expects at most one link for this activity and file; that holds only if
			// earlier saves kept out duplicates.
			ActivityDocument document = findOne(dc);
			if (document != null) {
				// When versions match, no row is written and the id of the existing link is
				// returned, so callers get a usable id in both cases.
				if (document.getVersion().getVersion() == ad.getVersion().getVersion()) {
					log.info(messageHelper.getMessage("Dokument_z_id_istnieje_w_zadaniu", ad.getFile().getId(), ad.getActivity().getActivityId()));
					return document.getId();
				}
			}
		}
		return super.save(ad);
	}

	/**
	 * Calls the DAO directly and skips the duplicate-version check that save performs.
	 */
	public void updateActivityDocument(ActivityDocument ad) {
		dao.update(ad);
	}

	@Transactional
	public boolean hasDocuments(ActivityEntity act) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.add(Restrictions.eq("activity", act));
		// Loads all matching links only to test for emptiness; true as soon as the activity has
		// one link.
		return !findByCriteria(dc).isEmpty();
	}

	@Override
	@Transactional
	public void detachDocument(Long fileId, String processId) {
		// The file id is resolved to a WfDocument first, so the assertion in the next overload
		// fires if the archive returns no document.
		WfDocument doc = ds.getDocument(fileId);
		detachDocument(doc, processId);
	}

	@Override
	@Transactional
	public void detachDocument(WfDocument document, String processId) {
		Assert.notNull(document, "[Assertion failed] - this argument is required; it must not be null");
		// A null activity id sends detachDocumentsFromActivity down the branch that clears
		// process-level links and open-activity links across the whole process tree.
		detachDocumentFromActivity(document, processId, null);
	}

	@Override
	@Transactional
	public void detachDocumentFromActivity(WfDocument document, String processId, String activityId) {
		Assert.notNull(document, "[Assertion failed] - this argument is required; it must not be null");
		detachDocumentFromActivity(document.getFile().getId(), processId, activityId);
	}

	@Override
	@Transactional
	public void detachDocumentFromActivity(Long fileId, String processId, String activityId) {
		// Wraps the single id in a mutable list so every detach path goes through the same
		// multi-file method.
		detachDocumentsFromActivity(Lists.newArrayList(fileId), processId, activityId);
	}

	@Override
	@Transactional
	public void detachDocumentsFromActivity(List<Long> fileId, String processId, String activityId) {
		// A missing process or activity only logs a warning and returns, so callers never see an
		// error for stale ids and the cache is left untouched.
		Process process = ServiceFactory.getProcessService().getProcess(processId);
		if (process == null) {
			log.warn("Process by id [{}] not found, skipping documents detaching", processId);
			return;
		}

		if (StringUtils.isNotBlank(activityId)) {
			Activity activity = ServiceFactory.getActivityService().getActivity(processId, activityId);
			if (activity == null) {
				log.warn("Activity by id [{}] not found, skipping documents detaching", activityId);
				return;
			}

			// Closed activity: only that activity's own links are removed, and process-level links
			// stay in place.
			if (!ActivityState.isOpen(activity.getState())) {
				deleteFromActivityDocuments(fileId, processId, activity);
				documentSearchCache.invalidateAll();
				return;
			}
		}
		// Open activity or no activity id: the walk climbs to the root process and then collects
		// every subprocess, so a file detached from a child also leaves its parent and siblings.
		// Example: detaching from subprocess S2 under root R with sibling S1 clears links in R, S1
		// and S2.
		String rootProcessId = getRootProcessId(processId);
		Set<String> processAndSubprocessIds = getProcessAndSubprocessIds(rootProcessId);
		deleteFromProcessDocumentsAndOpenedActivityDocuments(fileId, processAndSubprocessIds);

		documentSearchCache.invalidateAll();
	}

	@Transactional
	protected void deleteFromProcessDocumentsAndOpenedActivityDocuments(List<Long> fileIds, Set<String> processIds) {
		deleteFromProcessDocumentsAndOpenedActivityDocumentsByHibernate(fileIds, processIds);
		deleteFromProcessDocumentsAndOpenedActivityDocumentsFromSharkTx(fileIds, processIds);
	}

	@Transactional
	protected void deleteFromProcessDocumentsAndOpenedActivityDocumentsByHibernate(List<Long> fileIds, Set<String> processIds) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.createAlias("process", "process");
		dc.createAlias("activity", "activity", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("file", "file");
		dc.add(Restrictions.in("file.id", fileIds));
		dc.add(Restrictions.in("process.processId", processIds));
		dc.createAlias("activity.activityState", "activityState", JoinType.LEFT_OUTER_JOIN);
		// Keeps process-level links (no activity) and links whose activity state name starts with
		// "open"; the left joins are what let the null-activity rows through.
		dc.add(
				Restrictions.disjunction()
						.add(Restrictions.isNull("activity"))
						.add(Restrictions.like("activityState.name", "open%"))
		);
		List<ActivityDocument> openedProcessAndActivityDocuments = findByCriteria(dc);
		for (ActivityDocument ad : openedProcessAndActivityDocuments) {
			// super.delete is called rather than this.delete, so the Shark cleanup inside the
			// overridden delete is skipped here; the separate Shark pass below takes care of it.
			super.delete(ad);
		}
	}

	private void deleteFromProcessDocumentsAndOpenedActivityDocumentsFromSharkTx(List<Long> fileIds, Set<String> processIds) {
		if (!txManager.isSharkTransactionActive()) {
			return;
		}

		ExtendedSharkTransaction sharkTx = txManager.getSharkTransaction();
		List<ActivityDocumentDo> activityDocumentDos = sharkTx.getEntities(ActivityDocumentDo.class);
		for (ActivityDocumentDo activityDocumentDo : activityDocumentDos) {
			// An entity is dropped only if its file, process and activity state all match,
			// mirroring the filters of the Hibernate query.
			if (!fileIds.contains(activityDocumentDo.getFileId())) {
				continue;
			}

			String documentProcessId = activityDocumentDo.getProcessId();
			if (!processIds.contains(documentProcessId)) {
				continue;
			}

			String documentActivityId = activityDocumentDo.getActivityId();
			// A null activity id marks a process-level link, which is removed without a state
			// lookup.
			if (documentActivityId == null) {
				sharkTx.deleteEntity(activityDocumentDo);
				continue;
			}

			Activity activity = ServiceFactory
					.getActivityService()
					.getActivity(documentProcessId, documentActivityId);
			// Unlike the Hibernate pass, the state test here uses ActivityState.isOpen on the
			// activity loaded from the activity service, not a name prefix.
			if (ActivityState.isOpen(activity.getState())) {
				sharkTx.deleteEntity(activityDocumentDo);
			}
		}
	}

	@Transactional
	protected void deleteFromActivityDocuments(List<Long> fileIds, String processId, Activity activity) {
		deleteFromActivityDocumentsByHibernate(fileIds, processId, activity);
		deleteFromActivityDocumentsFromSharkTx(fileIds, processId, activity);
	}

	@Transactional
	protected void deleteFromActivityDocumentsByHibernate(List<Long> fileIds, String processId, Activity activity) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.createAlias("process", "process");
		dc.createAlias("activity", "activity", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("file", "file");
		dc.add(Restrictions.in("file.id", fileIds));
		dc.add(Restrictions.eq("process.processId", processId));
		// Matches on the activity entity itself, so process-level links for the same file are not
		// touched.
		dc.add(Restrictions.eq("activity", activity));
		// Every matching row is removed, as the Shark pass removes every matching entity.
		List<ActivityDocument> activityDocuments = findByCriteria(dc);
		for (ActivityDocument activityDocument : activityDocuments) {
			super.delete(activityDocument);
		}
	}

	private void deleteFromActivityDocumentsFromSharkTx(List<Long> fileIds, String processId, Activity activity) {
		if (!txManager.isSharkTransactionActive()) {
			return;
		}

		ExtendedSharkTransaction sharkTx = txManager.getSharkTransaction();
		List<ActivityDocumentDo> activityDocumentDos = sharkTx.getEntities(ActivityDocumentDo.class);
		for (ActivityDocumentDo activityDocumentDo : activityDocumentDos) {
			if (!fileIds.contains(activityDocumentDo.getFileId())) {
				continue;
			}

			// Strings.CS.equals is case-sensitive and treats two nulls as equal, so process-level
			// entities never match a non-null activity id.
			if (!Strings.CS.equals(processId, activityDocumentDo.getProcessId())) {
				continue;
			}
			if (!Strings.CS.equals(activity.getActivityId(), activityDocumentDo.getActivityId())) {
				continue;
			}
			sharkTx.deleteEntity(activityDocumentDo);
		}
	}

	/**
	 * REQUIRES_NEW runs the removal in a new Spring transaction, suspending any transaction the
	 * caller has open.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
    public void detachAllDocumentsFromProcess(String processId) {
		detachAllDocumentsFromProcessByHibernate(processId);
		detachAllDocumentsFromProcessFromSharkTx(processId);
	}

	private void detachAllDocumentsFromProcessByHibernate(String processId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		// Every link of this one process is removed, with no state filter and no subprocess walk.
		dc.createAlias("process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		List<ActivityDocument> ads = findByCriteria(dc);
		for (ActivityDocument ad : ads) {
			super.delete(ad);
		}
		// The cache is invalidated after the stored rows go but before the Shark pass runs.
		documentSearchCache.invalidateAll();
	}

	private void detachAllDocumentsFromProcessFromSharkTx(String processId) {
		if (!txManager.isSharkTransactionActive()) {
			return;
		}

		ExtendedSharkTransaction sharkTx = txManager.getSharkTransaction();
		List<ActivityDocumentDo> activityDocumentDos = sharkTx.getEntities(ActivityDocumentDo.class);
		for (ActivityDocumentDo activityDocumentDo : activityDocumentDos) {
			// Pending entities are matched by process id alone, matching the Hibernate pass.
			if (!Strings.CS.equals(processId, activityDocumentDo.getProcessId())) {
				continue;
			}
			sharkTx.deleteEntity(activityDocumentDo);
		}
	}

	/**
	 * Recursively follows getActivityRequesterProcessId until it finds a process without a parent;
	 * for a chain C -> B -> A it returns A after three lookups.
	 */
	private String getRootProcessId(String processId) {
		Process process = ServiceFactory.getProcessService().getProcess(processId);
		String parentProcessId = process.getActivityRequesterProcessId();
		if (parentProcessId == null) {
			return processId;
		}
		return getRootProcessId(parentProcessId);
	}

	private Set<String> getProcessAndSubprocessIds(String rootProcessId) {
		Set<String> processesAndSubprocesses = new HashSet<>();
		// A HashSet holds the ids, so a process reached twice is kept once.
		appendProcessesAndSubprocesses(rootProcessId, processesAndSubprocesses);
		return processesAndSubprocesses;
	}

	private void appendProcessesAndSubprocesses(String processId, Set<String> processesAndSubprocesses) {
		processesAndSubprocesses.add(processId);
		// Loads the process with its activities fetched and treats each non-null performer value
		// as a subprocess id, descending depth-first.
		Process rootProcess = ServiceFactory.getProcessService().getProcess(processId, new String[] { "activities" });
		for (ActivityEntity activity : rootProcess.getActivities()) {
			if (activity.getPerformer() != null) {
				appendProcessesAndSubprocesses(activity.getPerformer(), processesAndSubprocesses);
			}
		}
	}

	@Override
	public void delete(ActivityDocument ad) {
		// Removes the stored row first, then drops pending Shark entities that describe the same
		// link.
		super.delete(ad);
		// Pending Shark entities for the same file are dropped only in the process and activity
		// owning this row.
		if (txManager.isSharkTransactionActive()) {
			ExtendedSharkTransaction estx = txManager.getSharkTransaction();
			List<ActivityDocumentDo> entities = estx.getEntities(ActivityDocumentDo.class);
			String adProcessId = ad.getProcess().getProcessId();
			// Process-level rows carry a null activity id, which matches only Shark entities that
			// also have a null activity id.
			String adActivityId = ad.getActivity() != null ? ad.getActivity().getActivityId() : null;
			for (ActivityDocumentDo actDocDO : entities) {
				if (actDocDO.getFileId().equals(ad.getFile().getId())
						&& Strings.CS.equals(adProcessId, actDocDO.getProcessId())
						&& Strings.CS.equals(adActivityId, actDocDO.getActivityId())) {
					estx.deleteEntity(actDocDO);
				}
			}
		}
	}

	@Transactional
	public List<ActivityDocument> getActivityDocuments(Long fileId) {
		// Passes an empty join list, so no associations are fetched eagerly.
		return getActivityDocuments(fileId, new String[] {});
	}

	@Override
	@Transactional
	public List<ActivityDocument> getActivityDocuments(Long fileId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.createAlias("file", "file");
		dc.add(Restrictions.eq("file.id", fileId));

		for (String join : joins) {
			// Each named association is fetched with a join in the same query instead of being
			// loaded lazily later.
			dc.setFetchMode(join, FetchMode.JOIN);
		}

		return findByCriteria(dc);
	}

	@Transactional
	public EntityScroll<ActivityDocument> scrollActivityDocuments(Long fileId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.createAlias("file", "file");
		dc.add(Restrictions.eq("file.id", fileId));

		for (String join : joins) {
			dc.setFetchMode(join, FetchMode.JOIN);
		}

		// Returns a scroll rather than a list, letting callers walk a large number of links
		// without loading them all at once.
		return scrollByCriteria(dc);
	}

	@Override
	@Transactional
	public EntityScroll<String> scrollProcessesByFileId(Long fileId) {
		return dao.scrollProcessesByFileId(fileId);
	}

	// Pobiera listę wersji dokumentów w danym procesie i aktywności.
	@Transactional
	public List<ActivityDocument> getActivityDocuments(String processId, String activityId, String... joins) {
		// The left join on activity means a row without an activity is found only if the
		// activity-id test itself accepts it.
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.createAlias("process", "process");
		dc.createAlias("activity", "activity", JoinType.LEFT_OUTER_JOIN);

		dc.add(Restrictions.eq("process.processId", processId));
		dc.add(Restrictions.eq("activity.activityId", activityId));

		for (String join : joins) {
			dc.setFetchMode(join, FetchMode.JOIN);
		}

		return findByCriteria(dc);
	}

	/**
	 * Passes sourceProcessId as both source and target, so selected documents are copied to
	 * process level and into targetActivityId of the same process; the SharkTransaction argument
	 * is not used.
	 */
	@SharkTransactional
	public void rewriteProcessDocuments(String sourceProcessId, String targetActivityId, List<String> sourceActivitiesIds, SharkTransaction st) {
		// sourceProcessId jest tu jednocześnie procesem docelowym
		rewriteProcessDocuments(sourceProcessId, sourceActivitiesIds, sourceProcessId, targetActivityId);
	}

	@SharkTransactional
	public void rewriteProcessDocuments(String sourceProcessId, List<String> sourceActivitiesIds, String targetProcessId,
			String targetActivityId) {
		// The Shark transaction is taken before the Hibernate block starts, and all new links go
		// into it as entities rather than as Hibernate rows.
		ExtendedSharkTransaction tx = txManager.getSharkTransaction();
		// Checked exceptions from the block are rethrown wrapped in ServiceException.
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> Exceptions.rethrow(() -> {
			List<ActivityDocumentCommon> sourceActivityDocuments = getProcessAndActivityDocuments(sourceProcessId);
			// The target list merges stored rows and pending Shark entities, so links already
			// added earlier in this transaction are not added a second time.
			List<ActivityDocumentCommon> targetActivityDocuments = getProcessAndActivityDocuments(targetProcessId);

			for (ActivityDocumentCommon sourceActivityDocument : sourceActivityDocuments) {
				// An empty id list copies every source link; otherwise process-level links are
				// always copied and activity links only from listed activities.
				if (sourceActivitiesIds.isEmpty() || !sourceActivityDocument.isActivityDocument()
						|| sourceActivitiesIds.contains(sourceActivityDocument.getActivityId())) {
					ActivityDocumentCommon targetProcessDocument = sourceActivityDocument.toBuilder().processId(targetProcessId)
							.activityId(null).build();
					if (!existsDocumentIn(targetActivityDocuments, targetProcessDocument)) {
						attachDocumentToActivity(tx, targetProcessDocument);
						// Adding each new link to the target list stops a file that appears in
						// several source activities from being attached twice. Example: file 7 in
						// activities A1 and A2 with an empty id list gives one process-level and
						// one activity link, because the A2 pass finds both already present.
						targetActivityDocuments.add(targetProcessDocument);
					}

					ActivityDocumentCommon targetActivityDocument = sourceActivityDocument.toBuilder().processId(targetProcessId)
							.activityId(targetActivityId).build();
					if (!existsDocumentIn(targetActivityDocuments, targetActivityDocument)) {
						attachDocumentToActivity(tx, targetActivityDocument);
						targetActivityDocuments.add(targetActivityDocument);
					}
				}
			}
		}, ServiceException::new));
	}

	private void attachDocumentToActivity(ExtendedSharkTransaction st, ActivityDocumentCommon targetDocument)
			throws ObjectIdException, DatabaseManagerException {
		// The new entity keeps the user, file version and upload date of the source link.
		ActivityDocumentDo targetDocumentDo = new ActivityDocumentDo(targetDocument.getProcessId(),
				targetDocument.getActivityId(), targetDocument.getUserId(), targetDocument.getFileId(),
				targetDocument.getFileVersionId(), targetDocument.getUploadDate(), false);
		// The Shark object ids are resolved through the transaction so the new entity points at
		// the target process and, for activity links, at the target activity.
		targetDocumentDo.setProcId(
				SharkTransactionInternalUtils.getProcessObjectId(targetDocument.getProcessId(), st));
		if (targetDocument.isActivityDocument()) {
			targetDocumentDo.setActId(SharkTransactionInternalUtils.getActivityObjectId(
					targetDocument.getProcessId(), targetDocument.getActivityId(), st));
		}
		st.addEntity(targetDocumentDo);
	}

	public boolean existsDocumentIn(Collection<ActivityDocumentCommon> sourceDocuments,
			ActivityDocumentCommon targetDocument) {
		// Equality uses process id, activity id and file id only; a different file version still
		// counts as already present.
		return sourceDocuments.stream().anyMatch(document -> StringUtils.equals(document.getProcessId(),
				targetDocument.getProcessId()) && StringUtils.equals(document.getActivityId(), targetDocument.getActivityId())
				&& Objects.equals(document.getFileId(), targetDocument.getFileId()));
	}

	// Pobiera wersję dokumentu dla podanego zadania i dokumentu (po id)
	@Transactional
	public ActivityDocument getActivityDocument(long fileId, String activityId) {
		// The inner join on activity leaves out process-level links, and only the first matching
		// row is returned, or null when there is none.
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.createAlias("file", "file");
		dc.createAlias("activity", "activity");

		dc.add(Restrictions.eq("file.id", fileId));
		dc.add(Restrictions.eq("activity.activityId", activityId));

		dc.setFetchMode("user", FetchMode.JOIN);

		List<ActivityDocument> docs = findByCriteria(dc);

		if (docs.isEmpty()) {
			return null;
		} else {
			return docs.get(0);
		}
	}

	@Transactional
	protected List<ActivityDocumentCommon> getProcessAndActivityDocuments(String processId) {
		// A null file id turns off the file filter, returning every link of the process.
		return getProcessAndActivityDocuments(processId, null);
	}

	@Override
	@Transactional
	public List<ActivityDocumentCommon> getProcessAndActivityDocuments(String processId, Long fileId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.createAlias("process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		if (fileId != null) {
			dc.createAlias("file", "file");
			dc.add(Restrictions.eq("file.id", fileId));
		}

		// The result is collected into an ArrayList so callers such as rewriteProcessDocuments can
		// add to it.
		List<ActivityDocumentCommon> activityDocumentCommons = findByCriteria(dc).stream()
				.map(this::toCommon)
				.collect(Collectors.toCollection(ArrayList::new));
		if (!txManager.isSharkTransactionActive()) {
			return activityDocumentCommons;
		}

		List<ActivityDocumentDo> activityDocumentDos = txManager.getSharkTransaction()
				.getEntities(ActivityDocumentDo.class);

		// Pending Shark entities of the same process, and the same file when one is given, are
		// appended after the stored rows.
		for (ActivityDocumentDo activityDocumentDo : activityDocumentDos) {
			if (!StringUtils.equals(processId, activityDocumentDo.getProcessId())) {
				continue;
			}
			if (fileId != null && !fileId.equals(activityDocumentDo.getFileId())) {
				continue;
			}
			ActivityDocumentCommon sharkActivityDocumentCommon = toCommon(activityDocumentDo);
			activityDocumentCommons.add(sharkActivityDocumentCommon);
		}
		return activityDocumentCommons;
	}

	private ActivityDocumentCommon toCommon(ActivityDocument activityDocument) {
		ActivityEntity activity = activityDocument.getActivity();
		return new ActivityDocumentCommon(
				activityDocument.getFile().getId(),
				activityDocument.getVersion().getId(),
				activityDocument.getProcess().getProcessId(),
				activity != null ? activity.getActivityId() : null,
				activityDocument.getUser().getObjectId(),
				activityDocument.getDate()
		);
	}

	private ActivityDocumentCommon toCommon(ActivityDocumentDo activityDocumentDo) {
		return new ActivityDocumentCommon(
				activityDocumentDo.getFileId(),
				activityDocumentDo.getFileVersionId(),
				activityDocumentDo.getProcessId(),
				activityDocumentDo.getActivityId(),
				activityDocumentDo.getUserId(),
				activityDocumentDo.getDate()
		);
	}

	@Transactional
	public ActivityDocument getOnlyProcessDocument(long fileId, String processId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.createAlias("file", "file");
		dc.createAlias("process", "process");

		dc.add(Restrictions.eq("file.id", fileId));
		dc.add(Restrictions.eq("process.processId", processId));
		// Only the process-level link of the file counts; links on activities of the same process
		// are left out.
		dc.add(Restrictions.isNull("activity"));

		dc.setFetchMode("user", FetchMode.JOIN);

		List<ActivityDocument> docs = findByCriteria(dc);

		if (docs.isEmpty()) {
			return null;
		} else {
			return docs.get(0);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public boolean existsFileIdForUserTasks(long fileId, String username) {
		// Set.of throws NullPointerException for a null user name, and here that happens outside
		// any try block.
		Set<String> users = Set.of(username);
		return existsFileIdForUserNames(fileId, users);
	}

	@Override
	@Transactional(readOnly = true)
	public boolean existsFileIdForUserTasksWithSubstitutions(long fileId, String username) {
		try {
			// Here Set.of is inside the try, so a null user name is caught below and the method
			// returns false.
			Set<String> users = Set.of(username);
			String whereUserCondition = buildWhereCondition(users, "a", "resourceid");
			String whereUserPdCondition = buildWhereCondition(users, "pd", "userid");
			String whereUserAstCondition = buildWhereCondition(users, "ast", "resourceid");
			boolean isOracle = NativeSqlUtils.getDatabaseType().equals(DatabaseType.Oracle);

			// Three branches are joined with UNION: activities whose resource is the user,
			// activities assigned to the user or held by a substitute on the user's behalf, and
			// activities whose owner the user substitutes for. In every branch the file only has
			// to be linked to the activity's process. Oracle needs FROM DUAL for a SELECT without
			// a table.
			String query = "SELECT 1 result " +
					(isOracle ? "FROM DUAL " : "") +
					"WHERE EXISTS ( " +
					"SELECT 1 " +
					"FROM processes p " +
					"JOIN activities a " +
					"ON (a.process = p." + NativeDatabase.getSharkObjectIdColumnName() + ") " +
					"JOIN pm_activity_document d " +
					"ON (p." + SharkUtils.getSharkIdColumn() + " = d.process) " +
					"WHERE d.fileid = :fileId AND " +
					whereUserCondition + " " +
					"UNION " +
					"SELECT 1 " +
					"FROM processes p " +
					"JOIN activities a " +
					"ON (a.process = p." + NativeDatabase.getSharkObjectIdColumnName() + ") " +
					"JOIN pm_activity_document d " +
					"ON (p." + SharkUtils.getSharkIdColumn() + " = d.process) " +
					"JOIN assignmentstable ast " +
					"ON (a." + NativeDatabase.getSharkObjectIdColumnName() + " = ast.activity) " +
					"LEFT JOIN pm_delegatedactivities pd " +
					"ON (a.id = pd.activityid AND " + whereUserPdCondition + " " +
					"AND pd.transfertype = 'SUBSTITUTION' " +
					"AND pd.delegateduser = ast.resourceid) " +
					"WHERE d.fileid = :fileId AND " +
					"(" + whereUserAstCondition + " OR " + whereUserPdCondition + ") " +
					"UNION " +
					"SELECT 1 " +
					"FROM processes p " +
					"JOIN activities a " +
					"ON (a.process = p." + NativeDatabase.getSharkObjectIdColumnName() + ") " +
					"JOIN pm_activity_document d " +
					"ON (p." + SharkUtils.getSharkIdColumn() + " = d.process) " +
					"LEFT JOIN pm_delegatedactivities pd " +
					"ON (a.id = pd.activityid AND " + whereUserPdCondition + " " +
					"AND pd.transfertype = 'SUBSTITUTION' " +
					"AND pd.delegateduser = a.resourceid) " +
					"WHERE d.fileid = :fileId AND " +
					whereUserPdCondition +
					")";

			QueryExecutor queryExecutor = ComponentFactory.getQueryExecutor();

			SQLQuery sqlQuery = queryExecutor.createSQLQuery(query);
			sqlQuery.setParameter("fileId", fileId);
			setUserParameters(sqlQuery, users);
			sqlQuery.addScalar("result", LongType.INSTANCE);
			// EXISTS gives at most one row, so a non-null result means at least one branch
			// matched.
			return sqlQuery.uniqueResult() != null;
		} catch (Exception e) {
			log.error("Błąd podczas pobierania fileId z zadań użytkownika z zastępstwami", e);
			return false;
		}
	}

	@Override
	@Transactional(readOnly = true)
	public boolean existsFileIdForOrganizationalUnitTasks(long fileId, String username) {
		// All users of the user's organizational unit are checked together in one query.
		List<User> ouUsers = Authorization.getAllUsersInUserOu(username);
		Set<String> userNames = ouUsers.stream()
				.map(User::getUserName)
				.collect(Collectors.toSet());
		return existsFileIdForUserNames(fileId, userNames);
	}

	@Override
	@Transactional(readOnly = true)
	public boolean existsFileIdForSubordinateOrganizationalUnitsTasks(long fileId, String username) {
		List<User> subOuUsers = Authorization.getAllUsersInUserSubOus(username);
		Set<String> userNames = subOuUsers.stream()
				.map(User::getUserName)
				.collect(Collectors.toSet());
		return existsFileIdForUserNames(fileId, userNames);
	}

	private boolean existsFileIdForUserNames(long fileId, Set<String> userNames) {
		// An empty set returns false before any SQL is built, which also keeps buildWhereCondition
		// from producing an empty "()" condition.
		if (CollectionUtils.isEmpty(userNames)) {
			return false;
		}

		try {
			String whereUserCondition = buildWhereCondition(userNames, "a", "resourceid");
			String whereUserAstCondition = buildWhereCondition(userNames, "ast", "resourceid");
			boolean isOracle = NativeSqlUtils.getDatabaseType().equals(DatabaseType.Oracle);

			String query = "SELECT 1 result " +
					(isOracle ? "FROM DUAL " : "") +
					"WHERE EXISTS (" +
					" SELECT 1 " +
					"FROM processes p " +
					"JOIN activities a " +
					"ON (a.process = p." + NativeDatabase.getSharkObjectIdColumnName() + ") " +
					"JOIN pm_activity_document d " +
					"ON (p." + SharkUtils.getSharkIdColumn() + " = d.process) " +
					"LEFT JOIN assignmentstable ast " +
					"ON (a." + NativeDatabase.getSharkObjectIdColumnName() + " = ast.activity) " +
					"WHERE d.fileId = :fileId AND " +
					"(" + whereUserCondition + " OR " + whereUserAstCondition + ")" +
					" )";

			QueryExecutor queryExecutor = ComponentFactory.getQueryExecutor();

			SQLQuery sqlQuery = queryExecutor.createSQLQuery(query);
			sqlQuery.setParameter("fileId", fileId);
			setUserParameters(sqlQuery, userNames);
			sqlQuery.addScalar("result", LongType.INSTANCE);
			return sqlQuery.uniqueResult() != null;
		} catch (Exception e) {
			log.error("Błąd podczas pobierania fileId z zadań użytkowników", e);
			return false;
		}
	}

	// user names are bound as :user0, :user1, ... in the iteration order of the set
	private String buildWhereCondition(Set<String> users, String tableAlias, String columnName) {
		StringBuilder conditionsBuilder = new StringBuilder();

		// Only the size of the set is used, so the placeholders line up with setUserParameters as
		// long as both see the same set. Example: two users with alias a and column resourceid
		// give "(a.resourceid = :user0 OR a.resourceid = :user1)".
		for (int index = 0; index < users.size(); index++) {
			if (conditionsBuilder.length() > 0) {
				conditionsBuilder.append(" OR ");
			}
			conditionsBuilder.append(String.format("%s.%s = :user%d", tableAlias, columnName, index));
		}

		conditionsBuilder.insert(0, "(");
		conditionsBuilder.append(")");

		return conditionsBuilder.toString();
	}

	private void setUserParameters(SQLQuery sqlQuery, Set<String> users) {
		int index = 0;
		// The counter must follow the same 0-based numbering as buildWhereCondition, or named
		// parameters would go unbound.
		for (String user : users) {
			sqlQuery.setParameter("user" + index, user);
			index++;
		}
	}
}
