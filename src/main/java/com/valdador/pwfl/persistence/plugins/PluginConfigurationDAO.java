package com.valdador.pwfl.persistence.plugins;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.plugin.PluginConfiguration;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;

/**
 * Each public operation exists twice: one runs in its own transaction, the other uses a caller's
 * session so several calls can share one transaction. Unlike the other DAOs, Hibernate errors are
 * rethrown after rollback.
 */
public abstract class PluginConfigurationDAO {

	private static final Logger LOG = Logger.getLogger(PluginConfigurationDAO.class);
	
	/**
	 * Add new configuration of plugin to database.
	 * @param pluginConfiguration plugin configuration
	 */
	public static void addPlugin(PluginConfiguration pluginConfiguration) {
		Transaction transaction = null;
		// Only HibernateException is caught; other runtime exceptions leave the transaction open
		// without rollback.
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			addPlugin(session, pluginConfiguration);
			
			transaction.commit();
		} catch (HibernateException he) {
			try {
				// If getSession or beginTransaction failed, transaction is null and rollback
				// throws NullPointerException, replacing the original error.
				transaction.rollback();
			} catch (HibernateException he1) {
				LOG.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}
	
	/**
	 * Add new configuration of plugin to database.
	 * @param session hibernate session
	 * @param pluginConfiguration plugin configuration
	 */
	public static void addPlugin(Session session, PluginConfiguration pluginConfiguration) {
		// The caller owns the transaction; nothing is committed or flushed here.
		session.save(pluginConfiguration);
	}
	
	/**
	 * Update configuration of plugin.
	 * @param pluginConfiguration plugin configuration
	 */
	public static void changePlugin(PluginConfiguration pluginConfiguration) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			
			changePlugin(session, pluginConfiguration);
			
			transaction.commit();
		} catch (HibernateException he) {
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				LOG.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}
	
	/**
	 * Update configuration of plugin.
	 * @param session hibernate session
	 * @param pluginConfiguration plugin configuration
	 */
	public static void changePlugin(Session session, PluginConfiguration pluginConfiguration) {
		// update reattaches a detached object; it fails if another instance with the same id is
		// already in the session.
		session.update(pluginConfiguration);
	}
	
	/**
	 * Delete configuration of plugin from database.
	 * @param session hibernate session
	 * @param pluginId plugin identifier for which configuration must be deleted
	 */
	public static void deletePlugin(Session session, String pluginId) {
		// load returns a proxy without a query; a missing id surfaces as an exception when delete
		// initializes it, not as a silent no-op.
		session.delete(session.load(PluginConfiguration.class, pluginId));
	}
	
	/**
	 * Delete configuration of plugin from database.
	 * @param pluginId plugin identifier for which configuration must be deleted
	 */
	public static void deletePlugin(String pluginId) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			
			deletePlugin(session, pluginId);
			
			transaction.commit();
		} catch (HibernateException he) {
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				LOG.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}
	
	/**
	 * Get configuration of plugin assigned to pluginId.
	 * @param session hibernate session
	 * @param pluginId plugin identifier for which configuration must be fetched
	 * @return found plugin configuration
	 */
	public static PluginConfiguration getPlugin(Session session, String pluginId) {
		// Unlike load, get returns null when no configuration exists for pluginId.
		return (PluginConfiguration)session.get(PluginConfiguration.class, pluginId);
	}
	
	/**
	 * Get configuration of plugin assigned to pluginId.
	 * @param pluginId plugin identifier for which configuration must be fetched
	 * @return found plugin configuration
	 */
	public static PluginConfiguration getPlugin(String pluginId) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			
			PluginConfiguration result = getPlugin(session, pluginId);
			
			transaction.commit();
			
			return result;
		} catch (HibernateException he) {
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				LOG.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}
	
	/**
	 * Get configurations of plugins.
	 * @param firstResult first result
	 * @param maxResults max results
	 * @return list of configurations of plugins
	 */
	public static List<PluginConfiguration> getPlugins(int firstResult, int maxResults) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			List<PluginConfiguration> result = getPlugins(session, firstResult, maxResults);
			
			transaction.commit();
			
			return result;
		} catch (HibernateException he) {
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				LOG.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}
	
	/**
	 * Get configurations of plugins by specified configuration.
	 * @param example plugin configuration for which compatible must be found
	 * @param firstResult first result
	 * @param maxResults max results
	 * @return list of configurations of plugins
	 */
	public static List<PluginConfiguration> getPlugins(PluginConfiguration example,
			int firstResult, int maxResults) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			
			List<PluginConfiguration> result = getPlugins(session, example, firstResult, maxResults);
			
			transaction.commit();
			
			return result;
		} catch (HibernateException he) {
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				LOG.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}
	
	/**
	 * Get configurations of plugins.
	 * @param session hibernate session
	 * @param firstResult first result
	 * @param maxResults max results
	 * @return list of configurations of plugins
	 */
	@SuppressWarnings("unchecked")
	public static List<PluginConfiguration> getPlugins(Session session, int firstResult, int maxResults) {
		Query query = session.createQuery("from PluginConfiguration");
		// Zero or negative values mean no offset or no limit, so getPlugins(0, 0) returns every
		// configuration.
		if (firstResult > 0) {
			query.setFirstResult(firstResult);
		}
		if (maxResults > 0) {
			query.setMaxResults(maxResults);
		}
		
		return query.list();
	}
	
	/**
	 * Get configurations of plugins by specified configuration.
	 * @param session hibernate session
	 * @param example plugin configuration for which compatible must be found
	 * @param firstResult first result
	 * @param maxResults max results
	 * @return list of configurations of plugins
	 */
	@SuppressWarnings("unchecked")
	public static List<PluginConfiguration> getPlugins(Session session, PluginConfiguration example,
			int firstResult, int maxResults) {
		Criteria criteria = session.createCriteria(PluginConfiguration.class);
		// Example.create matches on the example's non-null properties; by default Hibernate's
		// Example also excludes null values and the identifier, so the id cannot be used as a
		// filter here.
		criteria.add(Example.create(example));
		// The same rule as the HQL variant applies: non-positive values switch paging off.
		if (firstResult > 0) {
			criteria.setFirstResult(firstResult);
		}
		if (maxResults > 0) {
			criteria.setMaxResults(maxResults);
		}
		
		return criteria.list();
	}
}
