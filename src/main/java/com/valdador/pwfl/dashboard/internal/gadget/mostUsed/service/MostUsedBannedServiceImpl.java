/*
 * Spring service exposed as MostUsedBannedService that hands each operation to the injected
 * banned-entry DAO, each running in its own transaction.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.service;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.dao.MostUsedBannedDao;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsedBanned;
import com.valdador.pwfl.util.EditableServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(MostUsedBannedService.class)
public class MostUsedBannedServiceImpl extends EditableServiceImpl<MostUsedBanned, Long, MostUsedBannedDao> implements MostUsedBannedService {
    /**
     * Setter injection fills the dao field inherited from the base class, and both methods below
     * use that field.
     */
    @Autowired
    public void setDao(MostUsedBannedDao dao) {
        this.dao = dao;
    }

    @Override
    @Transactional
    public void saveIfNotExists(MostUsedBanned mostUsedBanned) {
        // The existence check and the save share one transaction, so an entry that is already
        // stored is left as it is rather than saved again.
        if (!dao.exists(mostUsedBanned)) {
            this.dao.save(mostUsedBanned);
        }
    }

    @Override
    @Transactional
    public void resetForUser(String userId) {
        dao.resetForUser(userId);
    }
}
