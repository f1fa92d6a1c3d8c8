/*
 * Reads and writes ProcessData rows and the ProcessDataTranslation rows attached to them. Each
 * ProcessData row is a value keyed by process type, task type and field name. Lookups and the
 * upsert in saveProcessData go through ProcessDataDao on those three names. Translations go
 * through a separate DAO and are validated before saving. Each write by saveProcessData, and each
 * delete in deleteProcessData that finds its row, clears the process type cache and the user
 * dashboard cache. A missing translation or process data raises ServiceException with a localized
 * message that takes the id as its argument.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.dashboard.internal.UserSystemDashboardCache;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.process.ProcessData;
import com.valdador.pwfl.workflow.process.ProcessDataDao;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessDataTranslation;
import com.valdador.pwfl.workflow.process.ProcessDataTranslationDao;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
* 
* Maps params names and take datas.
* 
*/
@Service("processDataService")
@Transactional
public class ProcessDataServiceImpl extends EditableServiceImpl<ProcessData, Long, ProcessDataDao> implements ProcessDataService {

	@Autowired
	private ProcessDataTranslationDao translationDao;

	@Autowired
	private MessageHelperBean messageHelper;

	@Autowired
	private ProcessTypeCache processTypeCache;

	@Autowired
	private UserSystemDashboardCache dashboardCache;

	/**
	 * Sets the dao field inherited from EditableServiceImpl, which the lookup, get and delete
	 * calls here use.
	 */
	@Autowired
	public void setDao(ProcessDataDao dao) {
		this.dao = dao;
	}

	@Override
	public Optional<ProcessData> findProcessData(String processTypeName, String taskTypeName, String processFieldName) {
		return dao.findProcessData(processTypeName, taskTypeName, processFieldName);
	}

	@Override
	public String getProcessData(String processTypeName, String taskTypeName, String processFieldName) {
		// A missing row and a row with an empty value both give an empty string, so callers cannot
		// tell them apart.
		Optional<ProcessData> processDataTable = dao.findProcessData(processTypeName, taskTypeName, processFieldName);
		if (processDataTable.isEmpty()) {
			return "";
		}

		return processDataTable.get().getProcessFieldValue();
	}

	@Override
	public List<ProcessData> getProcessDataListForField(String processFieldName) {
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessData.class);
		// Matches process-level rows only: a task type stored as an empty string or as null both
		// count, for any process type. For example, rows (A, '', f) and (B, null, f) are returned
		// for field f, but (A, task1, f) is not.
		Disjunction or=Restrictions.disjunction();
		or.add(Restrictions.eq("taskTypeName", ""));
		or.add(Restrictions.isNull("taskTypeName"));
		dc.add(or);
		dc.add(Restrictions.eq("processFieldName", processFieldName));
		return findByCriteria(dc);
	}

	@Override
	public void saveProcessData(String processTypeName, String taskTypeName, String processFieldName, String processFieldValue) {
		// This is an upsert on the three names: a new row is saved when none exists, otherwise
		// only the existing row's value is overwritten.
		Optional<ProcessData> processDataTableOpt = dao.findProcessData(processTypeName, taskTypeName, processFieldName);
		if(processDataTableOpt.isEmpty()){
			ProcessData processDataTable = new ProcessData (processTypeName, taskTypeName, processFieldName, processFieldValue);
			save(processDataTable);
		} else {
			ProcessData processDataTable = processDataTableOpt.get();
			processDataTable.setProcessFieldValue(processFieldValue);
			update(processDataTable);
		}
		// refresh cache
		processTypeCache.invalidateAll();
		// Runs after both branches, so the caches drop values read before this write.
		dashboardCache.invalidateAll();
	}

	@Override
	public List<ProcessDataTranslation> getProcessDataTranslationsForLocale(Locale locale, String... joins) {
		return translationDao.findByLocale(locale, joins);
	}

	@Override
	public void updateProcessDataTranslation(Long id, String newValue) {
		ProcessDataTranslation processDataTranslation = translationDao.get(id);
		// An unknown id fails here rather than being ignored, unlike deleteProcessData.
		if(processDataTranslation == null){
			throw new ServiceException(messageHelper.getMessage("Tlumaczenie_skrotu_procesu_nie_istnieje", new Object[]{id}));
		}
		processDataTranslation.setValue(newValue);
		translationDao.update(processDataTranslation);
	}

	@Override
	public void deleteProcessDataTranslation(Long id) {
		ProcessDataTranslation processDataTranslation = translationDao.get(id);
		if(processDataTranslation == null){
			throw new ServiceException(messageHelper.getMessage("Tlumaczenie_skrotu_procesu_nie_istnieje", new Object[]{id}));
		}
		translationDao.delete(processDataTranslation);
	}

	@Override
	public Long addProcessDataTranslation(Long processDataId, ProcessDataTranslation processDataTranslation) {
		// When the translation already carries its entity, processDataId is not read at all.
		if(processDataTranslation.getTranslatedEntity() == null){
			ProcessData processData = dao.get(processDataId);
			if(processData == null){
				throw new ServiceException(messageHelper.getMessage("Skrot_procesu_nie_istnieje", new Object[]{processDataId}));
			}
			processDataTranslation.setTranslatedEntity(processData);
		}
		// Validation runs after the entity is attached, because it requires one.
		validateProcessDataTranslation(processDataTranslation);
		return translationDao.save(processDataTranslation);
	}

	@Override
	public void deleteProcessDataTranslationsForLocale(Locale locale) {
		// Each translation of the locale is loaded and then deleted one at a time.
		translationDao.findByLocale(locale).forEach(translation -> translationDao.delete(translation));
	}

	public void deleteProcessDataForProcess(String processDefId) {
		dao.findAllProcessDataByProcessDefId(processDefId).forEach(dao::delete);
	}

	@Override
	public List<ProcessData> findProcessDataForProcess(String processDefId) {
		return dao.findAllProcessDataByProcessDefId(processDefId);
	}

	@Override
	public void deleteProcessData(long id) {
		// An unknown id is ignored, and the caches are cleared only when a row was actually
		// deleted.
		ProcessData processData = dao.get(id);
		if (processData != null) {
			dao.delete(processData);
			// refresh cache
			processTypeCache.invalidateAll();
			dashboardCache.invalidateAll();
		}
	}

	/**
	 * Requires both the translated entity and the translated field type. It then rejects a
	 * translation the DAO reports as already present, quoting the entity id in the message.
	 */
	private void validateProcessDataTranslation(ProcessDataTranslation processDataTranslation){
		// Check if all required fields are filled
		if(processDataTranslation.getTranslatedEntity() == null || processDataTranslation.getTranslatedFieldType() == null){
			throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
		}
		// Check if the translation already exists
		if(translationDao.translationExists(processDataTranslation)){
			throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_skrotu_procesu_juz_istnieje",
					new Object[]{processDataTranslation.getTranslatedEntity().getId()}));
		}
	}
}
