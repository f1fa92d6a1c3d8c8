/*
 * Looks up and removes UserData rows by the owning user's userName, using HQL on the current
 * Hibernate session. Delete runs the list query first, then removes each row it returns, one at a
 * time.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.Query;
import org.springframework.stereotype.Repository;

@Repository
public class UserDataDaoImpl extends HibernateEditableDao<UserData, Long> implements UserDataDao {

	@Override
	public UserData get(String username, String name) {
		Query query = getSession().createQuery("from UserData ud where ud.fieldName = :name and ud.user.userName = :username");
		query.setString("name", name).setString("username", username);
		// uniqueResult returns null when no row matches and throws when more than one row does.
		return (UserData) query.uniqueResult();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<UserData> get(String username) {
		Query query = getSession().createQuery("from UserData ud where ud.user.userName = :username");
		query.setString("username", username);
		return query.list();
	}
	
	@Override
	public void delete(String username) {
		for(UserData userData: get(username)){
			getSession().delete(userData);
		}
	}

}
