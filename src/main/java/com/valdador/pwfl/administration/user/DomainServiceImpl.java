/*
 * Read-only access to domains through DomainDao, as a transactional Spring service named
 * domainService. Lookups go by name, with optional joins passed through, or by id. A list call
 * returns lightweight Domain objects.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.plugin.framework.service.Provides;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("domainService")
@Transactional
@Provides(DomainService.class)
public class DomainServiceImpl implements DomainService {

    @Autowired
    private DomainDao dao;

    @Override
    public Domain getByName(String name, String... joins) {
        return dao.getByField("domainName", name, joins);
    }

    @Override
    public List<Domain> getDomainList() {
        // Only domainName and id are projected, and aliasToBean fills new Domain instances from
        // those aliases. Listed objects therefore carry just these two fields and are not
        // Hibernate-managed entities, while their other properties keep their defaults.
        DetachedCriteria dc = DetachedCriteria.forClass(Domain.class);
        ProjectionList pl = Projections.projectionList();
        pl.add(Projections.property("domainName"), "domainName");
        pl.add(Projections.property("id"), "id");

        dc.setProjection(pl);
        dc.setResultTransformer(Transformers.aliasToBean(Domain.class));
        return dao.findByCriteria(dc);
    }

    @Override
    public Domain getDomain(Long id) {
        return dao.get(id);
    }
}
