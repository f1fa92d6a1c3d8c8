/*
 * Lists and saves document views through TransactionWrapper, which supplies the Hibernate session
 * and transaction to each lambda. Both methods return once that wrapper call finishes.
 */
package com.talrarex.database.documentViews;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;

/**
 * Odczyt i zapis widokow dokumentow (DocumentViewsTable).
 */
public class DocumentViewsMethods {

	private DocumentViewsMethods() {
	}

	@SuppressWarnings("unchecked")
	public static List<DocumentViewsTable> getAllDocumentViews() {
		return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<List<DocumentViewsTable>>) session -> {
			DetachedCriteria dc = DetachedCriteria.forClass(DocumentViewsTable.class);
			// Sorting by ascending id keeps the returned order the same from call to call.
			dc.addOrder(Order.asc("id"));
			return dc.getExecutableCriteria(session).list();
		});
	}

	/**
	 * Zapisuje nowy widok dokumentow; zwraca jego id.
	 */
	public static Long addDocumentView(DocumentViewsTable view) {
		// The cast of save's generated id to Long holds only while the entity's identifier is a
		// Long.
		return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<Long>) session -> (Long) session.save(view));
	}
}
