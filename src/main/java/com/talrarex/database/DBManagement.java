package com.talrarex.database;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.dbspecific.NativeSql;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.servlet.packages.filter.Filter;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.notification.NotificationDefTable;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.persistence.docclasses.DocClassDAO;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import com.valdador.pwfl.database.DataSourceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;

/**
 * Wspolny dostep starszych klas do danych systemu: klasy dokumentow, komentarze, zmienne
 * procesow i liczniki (sekwencje).
 */
public class DBManagement {

	private static final Logger log = Logger.getLogger(DBManagement.class);

	/** format dat zapisywanych i wyswietlanych przez starsze klasy */
	public static final String CONST_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Wszystkie klasy dokumentow (wg kolejnosci); pusta lista przy bledzie odczytu.
	 */
	public ArrayList<DocClassTable> GetAllDocClasses() {
		ArrayList<DocClassTable> docClasses = DocClassDAO.getAllDocClasses();
		return docClasses != null ? docClasses : new ArrayList<DocClassTable>();
	}

	/**
	 * Komentarze procesu w kolejnosci dodania.
	 */
	public ArrayList<CommentsTable> GetAllCommentsForProcess(String processId) {
		return CommentDAO.getAllCommentsForProcess(processId);
	}

	/**
	 * Zapisuje wartosci zmiennych procesu do tabeli indeksow procesu.
	 */
	public boolean SaveVariableValuesToDB(SharkTransaction st, org.enhydra.shark.xpdl.elements.Package pack,
			WfProcess wfProcess, Map processContextMap) throws Exception {
		return CoreTools.SaveVariableValuesToDB(st, pack, wfProcess, processContextMap);
	}

	/**
	 * Raporty uzytkownika danego typu, wg nazwy: "private" - jego wlasne, "public" - udostepnione
	 * mu; inny typ daje pusta liste.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<ReportsTable> GetAllReportsForUserWithType(String userName, String type) {
		DetachedCriteria dc = DetachedCriteria.forClass(ReportsTable.class);
		if ("private".equals(type)) {
			dc.add(Restrictions.eq("userName", userName));
		} else if ("public".equals(type)) {
			dc.add(Property.forName("id").in(DetachedCriteria.forClass(ReportsProtectionTable.class)
					.add(Restrictions.eq("shareUserId", userName))
					.setProjection(Projections.property("reportId"))));
		} else {
			return new ArrayList<ReportsTable>();
		}
		dc.addOrder(Order.asc("reportName"));
		return TransactionWrapper.get().doInHibernateTransaction(
				(TransactionWrapper.HibernateCallable<ArrayList<ReportsTable>>) session -> new ArrayList<ReportsTable>(dc.getExecutableCriteria(session).list()));
	}

	/**
	 * Polaczenie z baza systemu z puli zrodla danych; oddaje je CloseConnection.
	 */
	public static Connection ConnectToDB() throws SQLException {
		return DataSourceFactory.getDataSource().getConnection();
	}

	/**
	 * Oddaje polaczenie do puli; null jest pomijany, blad zamkniecia trafia do logu.
	 */
	public static void CloseConnection(Connection connection) {
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Biezaca wartosc sekwencji lub 0, gdy sekwencja nie istnieje.
	 */
	public static long getCurrentSequenceValue(String sequenceName) {
		NativeSql database = NativeDatabase.getImplementation();
		return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<Long>) session -> {
			if (new SimpleQuery(database.getSequenceExistsQuery(sequenceName)).uniqueResult(session) == null) {
				return 0L;
			}
			Object[][] scalars = { { "currval", StandardBasicTypes.LONG } };
			Long value = (Long) new SimpleQuery(database.getCurrentSequenceValueQuery(sequenceName), scalars).uniqueResult(session);
			return value != null ? value : 0L;
		});
	}

	/**
	 * Ustawia sekwencje na wartosc poczatkowa (jesli istnieje).
	 */
	public static void resetSequenceValue(String sequenceName) {
		NativeSql database = NativeDatabase.getImplementation();
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			if (new SimpleQuery(database.getSequenceExistsQuery(sequenceName)).uniqueResult(session) == null) {
				log.debug("Brak sekwencji " + sequenceName);
				return;
			}
			SimpleQuery reset = new SimpleQuery(database.getResetSequenceValueQuery(sequenceName));
			if (database.isResetSequenceValueQueryAnUpdate()) {
				reset.executeUpdate(session);
			} else {
				reset.uniqueResult(session);
			}
		});
	}

	/**
	 * Domena (serwer LDAP) o podanym id; null gdy brak.
	 */
	public Domain getDomain(String domainId) {
		return TransactionWrapper.get().doInHibernateTransaction(
				(TransactionWrapper.HibernateCallable<Domain>) session -> session.get(Domain.class, Long.valueOf(domainId)));
	}

	/**
	 * Zapisuje domene (wg jej id) z podanymi wartosciami; klasy obiektow uzytkownika i grupy oraz
	 * StartTLS (ktorych formularz LDAP nie ma) zostaja jak zapisane.
	 */
	public void changeDomain(Domain domain) {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			Domain stored = session.get(Domain.class, domain.getId());
			domain.setUserAttributeMapping(stored.getUserAttributeMapping());
			domain.setGroupAttributeMapping(stored.getGroupAttributeMapping());
			domain.setStartTLS(stored.getStartTLS());
			session.merge(domain);
		});
	}

	/**
	 * Wszystkie domeny wg nazwy.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Domain> GetAllDomains() {
		DetachedCriteria dc = DetachedCriteria.forClass(Domain.class).addOrder(Order.asc("domainName"));
		return TransactionWrapper.get().doInHibernateTransaction(
				(TransactionWrapper.HibernateCallable<ArrayList<Domain>>) session -> new ArrayList<Domain>(dc.getExecutableCriteria(session).list()));
	}

	/**
	 * Zestaw dokumentow (link) o podanym id: id, nazwa i opis; null gdy brak.
	 */
	public LinkTable getLink(String linkId) {
		Link link = SpringContext.getBean(LinkService.class).getLink(Long.valueOf(linkId));
		if (link == null) {
			return null;
		}
		LinkTable linkTable = new LinkTable(link.getName(), link.getDescription());
		linkTable.setId(link.getId());
		return linkTable;
	}

	/**
	 * Zapisuje nazwe i opis zestawu dokumentow (pozostale ustawienia zestawu bez zmian).
	 */
	public void changeLink(LinkTable linkTable) {
		LinkService linkService = SpringContext.getBean(LinkService.class);
		Link link = linkService.getLink(linkTable.getId());
		link.setName(linkTable.getLinkName());
		link.setDescription(linkTable.getLinkDescription());
		linkService.changeLink(link);
	}

	/**
	 * Indeks zestawu dokumentow o podanym id; null gdy brak.
	 */
	public LinkIndexTable getLinkIndex(String indexId) {
		LinkIndex index = SpringContext.getBean(LinkService.class).getLinkIndex(Long.valueOf(indexId), "link");
		return index != null ? toLinkIndexTable(index) : null;
	}

	/**
	 * Indeks w postaci starszych akcji.
	 */
	public static LinkIndexTable toLinkIndexTable(LinkIndex index) {
		LinkIndexTable indexTable = new LinkIndexTable();
		indexTable.setId(index.getId());
		indexTable.setLinkIndexTable(index.getLink().getId(), index.getName(), index.getDescription(), index.getType(),
				index.getValues());
		return indexTable;
	}

	/**
	 * Zapisuje nazwe, opis, typ i wartosci indeksu (jego kolejnosc i powiazania bez zmian).
	 */
	public void changeLinkIndex(LinkIndexTable indexTable) {
		LinkService linkService = SpringContext.getBean(LinkService.class);
		LinkIndex index = linkService.getLinkIndex(indexTable.getId(), "connections");
		index.setName(indexTable.getIndexName());
		index.setDescription(indexTable.getIndexDescription());
		index.setType(indexTable.getIndexType());
		index.setValues(indexTable.getIndexValues());
		linkService.updateLinkIndex(index);
	}

	/**
	 * Definicja powiadomienia o podanym id; null gdy brak.
	 */
	public NotificationDefTable getNotificationDefById(String notificationId) {
		return TransactionWrapper.get().doInHibernateTransaction(
				(TransactionWrapper.HibernateCallable<NotificationDefTable>) session -> session.get(NotificationDefTable.class,
						Long.valueOf(notificationId)));
	}

	/**
	 * Zapisuje definicje powiadomienia (wg jej id) z podanymi wartosciami.
	 */
	public void changeNotificationDef(NotificationDefTable notificationDef) {
		TransactionWrapper.get().doInHibernateTransaction(
				(TransactionWrapper.HibernateRunnable) session -> session.merge(notificationDef));
	}

	/** procesy utworzone z definicji danej wersji pakietu, z kolumnami listy procesow pakietu */
	private static final String PACKAGE_PROCESSES_SQL = "SELECT * FROM (SELECT p.id AS id, pd.processdefinitionid AS processdefinitionid,"
			+ " p.name AS name, ps.keyvalue AS state, p.description AS description, p.created AS created,"
			+ " COALESCE(p.started, 0) AS started, p.laststatetime AS laststatetime"
			+ " FROM processes p JOIN processdefinitions pd ON p.processdefinition = pd.objectid"
			+ " JOIN processstates ps ON p.state = ps.objectid"
			+ " WHERE pd.packageid = ? AND pd.processdefinitionversion = ?) package_processes";

	/**
	 * Procesy utworzone z danej wersji pakietu (id, processdefinitionid, name, state, description,
	 * created, started, laststatetime - daty w ms), po filtrach, posortowane wg kolumny (podanej juz w
	 * cudzyslowie; domyslnie wg daty utworzenia) i kierunku (DESC lub rosnaco); strona od start, gdy
	 * start i limit podane.
	 */
	public static List<Map<String, Object>> getCreatedProcessesForPackage(org.enhydra.shark.xpdl.elements.Package pack,
			Integer start, Integer limit, String sortDir, String sortColumn, List<Filter> filters) {
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = packageProcessesQuery(pack, filters, params);
		sql.append(" ORDER BY ").append(sortColumn != null ? sortColumn : "\"created\"")
				.append("DESC".equalsIgnoreCase(sortDir) ? " DESC" : " ASC");
		if (start != null && limit != null) {
			sql.append(" LIMIT ? OFFSET ?");
			params.add(limit);
			params.add(start);
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		Connection connection = null;
		try {
			connection = ConnectToDB();
			try (PreparedStatement statement = prepare(connection, sql.toString(), params); ResultSet rs = statement.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.put(meta.getColumnLabel(i), rs.getObject(i));
					}
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			CloseConnection(connection);
		}
		return rows;
	}

	/**
	 * Liczba procesow utworzonych z danej wersji pakietu po filtrach.
	 */
	public static Long getCreatedProcessesForPackageCount(org.enhydra.shark.xpdl.elements.Package pack, List<Filter> filters) {
		List<Object> params = new ArrayList<Object>();
		String sql = "SELECT COUNT(*) FROM (" + packageProcessesQuery(pack, filters, params) + ") counted";
		Connection connection = null;
		try {
			connection = ConnectToDB();
			try (PreparedStatement statement = prepare(connection, sql, params); ResultSet rs = statement.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			CloseConnection(connection);
		}
	}

	private static StringBuilder packageProcessesQuery(org.enhydra.shark.xpdl.elements.Package pack, List<Filter> filters,
			List<Object> params) {
		StringBuilder sql = new StringBuilder(PACKAGE_PROCESSES_SQL);
		params.add(pack.getId());
		params.add(pack.getInternalVersion());
		String joint = " WHERE ";
		for (Filter filter : filters) {
			sql.append(joint).append(filter.getCondition());
			params.addAll(filter.getValues());
			joint = " AND ";
		}
		return sql;
	}

	private static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			statement.setObject(i + 1, params.get(i));
		}
		return statement;
	}
}
