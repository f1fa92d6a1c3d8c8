/*
 * Serves document template records by template name or by process definition id, passing each
 * query to the DocumentTemplateDao set through the setter into the inherited dao field. Both
 * lookups run inside a Spring transaction.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>Implementation of {@link DocumentTemplateService}</p>
 * 
 *
 */
@Service("documentTemplateService")
@Provides(DocumentTemplateService.class)
public class DocumentTemplateServiceImpl extends EditableServiceImpl<DocumentTemplateTable, Long, DocumentTemplateDao>
        implements DocumentTemplateService {

    /**
     * Default constructor
     */
    public DocumentTemplateServiceImpl() {
    }

    /**
     * The lookups below read the inherited dao field, so Spring must inject it through this setter
     * before either is called.
     */
    @Autowired
    public void setDao(DocumentTemplateDao dao) {
        this.dao = dao;
    }
    
    /**
     * {@inheritDoc}
     */
    @Transactional
    public DocumentTemplateTable getByName(String name, String... joins) {
        // Matches on the templateName property, and passes the joins array to the DAO unchanged.
        return dao.getByField("templateName", name, joins);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<DocumentTemplateTable> getAllDocumentTemplatesForProcess(String processDefId) {
        // A detached criteria is built outside any session and only runs when the DAO executes it.
        DetachedCriteria dc = DetachedCriteria.forClass(DocumentTemplateTable.class);
        // Keeps only templates whose processId equals the given definition id.
        dc.add(Restrictions.eq("processId", processDefId));
        return dao.findByCriteria(dc);
    }
    

    
}
