/*
 * Binds the custom file contract to the shared Hibernate-backed editable DAO and registers it as a
 * Spring repository.
 */
package com.valdador.pwfl.customfile.dao;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class CustomFileDaoImpl extends HibernateEditableDao<CustomFileEntity, Long> implements CustomFileDao {

}
