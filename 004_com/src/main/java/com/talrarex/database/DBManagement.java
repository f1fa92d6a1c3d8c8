package com.talrarex.database;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.dbspecific.NativeSql;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.persistence.docclasses.DocClassDAO;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import com.valdador.pwfl.database.DataSourceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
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
}
