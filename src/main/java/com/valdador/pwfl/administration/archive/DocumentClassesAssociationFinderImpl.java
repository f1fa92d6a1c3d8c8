/*
 * Spring service that finds document class associations, with every public method run in a
 * transaction and the lookup logic inherited from BaseFinderImpl over an injected DAO.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.BaseFinderImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("documentClassesAssociationFinder")
@Transactional
@Provides(DocumentClassAssociationFinder.class)
public class DocumentClassesAssociationFinderImpl extends BaseFinderImpl<DocumentClassAssociation, Long, DocumentClassAssociationDao> implements DocumentClassAssociationFinder {

    /**
     * Spring calls this setter to fill the dao field inherited from BaseFinderImpl; the finder has
     * no other DAO.
     */
    @Autowired
    public void setDao(DocumentClassAssociationDao dao) {
        this.dao = dao;
    }

}
