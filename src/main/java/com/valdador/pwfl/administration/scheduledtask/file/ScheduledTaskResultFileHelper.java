/*
 * Manages the rows that tie a scheduled-task history entry to a stored custom file. It creates a
 * link from a file id, lists the links of one history, and bulk-deletes links either by history
 * start date or by task. Both bulk deletes load matching links with a Hibernate criteria query
 * joined on history. Each match then goes through deleteResultFile, which removes the link row and
 * then asks the file service to delete the file. Public methods run inside Spring transactions.
 */
package com.valdador.pwfl.administration.scheduledtask.file;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.customfile.dao.CustomFileDao;
import com.valdador.pwfl.customfile.dao.CustomFileEntity;

import java.util.Date;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ScheduledTaskResultFileHelper {

	@Autowired
	private CustomFileService customFileService;
	
	@Autowired
	private CustomFileDao customFileDao;
	
	@Autowired
	private ScheduledTaskResultFileDao scheduledTaskResultFileDao;
	
	
	@Transactional
	public void saveResultFileAssociation(ScheduledTaskHistory historyEntity, Long customFileId) {
		// The file is loaded by id so the new link row can reference the file entity rather than a
		// bare id.
		CustomFileEntity fileEntity = customFileDao.get(customFileId);
		ScheduledTaskResultFile resultFileEntity = new ScheduledTaskResultFile();
		resultFileEntity.setHistory(historyEntity);
		resultFileEntity.setFile(fileEntity);
		scheduledTaskResultFileDao.save(resultFileEntity);
	}
	
	
	@Transactional
	public List<ScheduledTaskResultFile> getResultFiles(ScheduledTaskHistory historyEntity){
		return scheduledTaskResultFileDao.findByProperty("history", historyEntity, null, null);
	}
	
	
	@Transactional
	public void deleteResultFilesPriorTo(Date toDate) {
		DetachedCriteria dc = DetachedCriteria.forClass(ScheduledTaskResultFile.class);
		dc.createAlias("history", "history");
		// The comparison is strictly earlier, so a history that started exactly at toDate keeps
		// its files.
		dc.add(Restrictions.lt("history.startDate", toDate));
		List<ScheduledTaskResultFile> resultFiles = scheduledTaskResultFileDao.findByCriteria(dc);
		resultFiles.forEach(this::deleteResultFile);
	}
	
	
	@Transactional
	public void deleteResultFilesFrom(ScheduledTasksTable removedTask) {
		DetachedCriteria dc = DetachedCriteria.forClass(ScheduledTaskResultFile.class);
		dc.createAlias("history", "history");
		dc.createAlias("history.task", "task");
		// The restriction compares the history's task association with the given task entity, so
		// only links of runs of that task are collected.
		dc.add(Restrictions.eq("history.task", removedTask));
		List<ScheduledTaskResultFile> resultFiles = scheduledTaskResultFileDao.findByCriteria(dc);
		resultFiles.forEach(this::deleteResultFile);
	}
	
	
	private void deleteResultFile(ScheduledTaskResultFile resultFile) {
		// The id is captured first, and the link row is deleted before the file, so this link no
		// longer points at the file when the file service removes it.
		Long fileId = resultFile.getFile().getId();
		scheduledTaskResultFileDao.delete(resultFile);
		customFileService.deleteFile(fileId);
	}
}
