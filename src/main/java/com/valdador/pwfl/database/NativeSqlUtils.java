package com.valdador.pwfl.database;

import com.valdador.pwfl.database.internal.NativeDB2;
import com.valdador.pwfl.database.internal.NativeDB2AS400;
import com.valdador.pwfl.database.internal.NativeMSSql;
import com.valdador.pwfl.database.internal.NativeOracle;
import com.valdador.pwfl.database.internal.NativePostgreSql;

import org.hibernate.dialect.Dialect;

public class NativeSqlUtils {
	
	private static Dialect dialect;
	private static NativeSqlBuilder nativeSql;
	private static DatabaseType databaseType;
		
	/**
	 * Must run before the other methods, since they read static fields that stay null until then.
	 */
	public static void setDialect(Dialect d) {
		NativeSqlUtils.dialect = d;
		String dialectName = d.getClass().getSimpleName();
		if( dialectName.contains("SQLServer") ) {
			nativeSql = new NativeMSSql();
			databaseType = DatabaseType.MSSQL;
		} else if( dialectName.contains("PostgreSQL") ) {
			nativeSql = new NativePostgreSql();
			databaseType = DatabaseType.PostgreSQL;
		} else if( dialectName.contains("Oracle") ) {
			nativeSql = new NativeOracle();
			databaseType = DatabaseType.Oracle;
		} else if( dialectName.contains("DB2400") ) {
			nativeSql = new NativeDB2AS400();
			databaseType = DatabaseType.DB2AS400;
		} else if( dialectName.contains("DB2") ) {
			nativeSql = new NativeDB2();
			databaseType = DatabaseType.DB2;
		} else {
			// An unmatched dialect throws, but the dialect field has already been set, so
			// getBooleanValue still works while the builder and type keep their earlier values.
			throw new RuntimeException("Nie obsługiwana baza danych");
		}
	}
	
	/**
	 * Zwraca prawidłowy zapis zmiennej logicznej w zapytaniu natywnym dla aktualnie używanej bazy. 
	 * 
	 * @param value wartość logiczna
	 * @return wartość logiczna zgodna z dostawcą połączenia
	 */
	
	public static String getBooleanValue(boolean value) {
		// Throws NullPointerException if setDialect has not been called yet.
		return dialect.toBooleanValueString(value);
	}
	
	/**
	 * Tworzy zapytanie, które sprawdzi czy kolumna istnieje w tabeli.
	 * 
	 * @param tableName nazwa tabeli
	 * @param columnName nazwa kolumny do sprawdzenia
	 * @return zapytanie native sql
	 */
	public static String doesColumnExistQuery(String tableName, String columnName) {
		return nativeSql.doesColumnExistQuery(tableName, columnName);
	}
	
	public static DatabaseType getDatabaseType() {
		return databaseType;
	}
}
