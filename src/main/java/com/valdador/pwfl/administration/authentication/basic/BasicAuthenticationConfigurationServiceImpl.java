/*
 * Service over BasicAuthenticationConfigurationDao that guards creation in save and exposes sorted
 * listing. The DAO arrives through setDao into the inherited dao field, which both methods use.
 */
package com.valdador.pwfl.administration.authentication.basic;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(BasicAuthenticationConfigurationService.class)
public class BasicAuthenticationConfigurationServiceImpl extends
		EditableServiceImpl<BasicAuthenticationConfiguration, String, BasicAuthenticationConfigurationDao> implements
		BasicAuthenticationConfigurationService {

	@Autowired
	private MessageHelperBean messageHelperBean;

	@Autowired
	public void setDao(BasicAuthenticationConfigurationDao dao) {
		this.dao = dao;
	}

	@Transactional
	@Override
	public String save(BasicAuthenticationConfiguration entity) {
		// The id must be supplied by the caller. A null id is refused with a localized message
		// before any lookup.
		if (entity.getId() == null) {
			throw new BasicAuthenticationConfigurationException(
					messageHelperBean.getMessage("Nie_podano_id_konfiguracji"));
		}
		// save only creates: an existing id is rejected rather than overwritten. The lookup and
		// the insert share one transaction.
		if (dao.get(entity.getId()) != null) {
			throw new BasicAuthenticationConfigurationException(
					messageHelperBean.getMessage("Konfiguracja_o_podanym_id_juz_istnieje"));
		}
		return dao.save(entity);
	}

	@Transactional
	public List<BasicAuthenticationConfiguration> getAll(Sorter sorter){
		// Sorting rules are the DAO's: non-ASC directions sort descending.
		return dao.getAll(sorter);

	}

}
