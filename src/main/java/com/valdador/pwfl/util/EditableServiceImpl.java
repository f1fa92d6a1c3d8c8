/*
 * Adds write operations to the generic finder. Delete, update and save each run in a read-write
 * transaction and forward to the EditableDao the subclass sets as dao, with save returning the key
 * the dao gives back.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.support.EditableService;

import java.io.Serializable;

import org.springframework.transaction.annotation.Transactional;

public abstract class EditableServiceImpl<T, PK extends Serializable, Dao extends EditableDao<T, PK>> extends
        BaseFinderImpl<T, PK, Dao> implements EditableService<T, PK> {

    @Override
    @Transactional
    public void delete(T entity) {
        dao.delete(entity);
    }

    @Override
    @Transactional
    public void update(T entity) {
        dao.update(entity);
    }

    @Override
    @Transactional
    public PK save(T entity) {
        return dao.save(entity);
    }

}
