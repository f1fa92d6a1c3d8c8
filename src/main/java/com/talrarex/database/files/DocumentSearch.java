package com.talrarex.database.files;

import com.talrarex.database.DocClassTable;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.Authorization;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentAttachedToProcessStatus;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.NumericUtils;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.DynaActionForm;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Klasa do wyszukiwania i pobierania dokumentów.
 * 
 */
public class DocumentSearch{

	
	private static Logger log = Logger.getLogger(DocumentSearch.class);
	static final private String columnNamePrefix = "idx000";
	final private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	final private SimpleDateFormat onlyDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	final private DecimalFormat decimalFormat;
	static final private Map<String, Type> LIST_QUERY_SCALARS = new HashMap<String, Type>(18, 1f);
	private Map<String, Type> tempQueryScalars = new HashMap<String, Type>();
	static final private Object[][] COUNT_QUERY_SCALARS = new Object[][]{{"count", StandardBasicTypes.INTEGER}};
	private String user = "";
	private long allRights = 0;
	private VariableListForm[] variables = null;
	private int limit = 0;
	private int offset = 0;
	private StringBuilder buildSelect = new StringBuilder();
	private StringBuilder buildFrom = new StringBuilder();
	private StringBuilder buildWhere = new StringBuilder();
	private StringBuilder buildOrderBy = new StringBuilder();
	private String indexesTableName = "";
	private List<String> shownVariables = new ArrayList<String>();
	private int countAll = -1;
	private List<ExtendedDocumentData> results = new ArrayList<ExtendedDocumentData>();
	private Long docClassId = 0L;
	
	//kolumny w tabeli pm_files
	static final private String pm_filesCols = "pm_files.id AS files_fileid, pm_files.file_date as file_date, pm_files.uploader as uploader, pm_files.description as description, pm_files.file_size as file_size, pm_files.org_name as org_name";
	//kolumny w tabeli pm_file_versions
	static final private String pm_file_versionsCols = "pm_file_versions.id AS file_versions_id, pm_file_versions.version as version, pm_file_versions.checkout_date as checkout_date, pm_file_versions.checkin_date as checkin_date, pm_file_versions.checkout_user as checkout_user, pm_file_versions.state as state, pm_file_versions.replace_date as replace_date, pm_file_versions.newest_fileid as newest_fileid, pm_file_versions.file_comment as file_comment";
	//kolumna sprawdzająca czy dokument jest przypisany do procesu
	static final private String pm_activityDocStatus = "CASE WHEN EXISTS(SELECT pm_activity_document.fileid FROM pm_activity_document WHERE pm_activity_document.fileid = pm_files.id) THEN 'ATTACHED' ELSE 'NOT_ATTACHED' END AS attached_status";
	private boolean sortByVersion = false;
	private boolean sortByDate = false;
	private boolean returnNoDocuments = false;
	
	@Getter @Setter
	private boolean queryingDocuments = true;
	@Getter @Setter
	private boolean queryingDocumentsCount = true;
	
	static
	{
		LIST_QUERY_SCALARS.put("id", StandardBasicTypes.LONG);
		LIST_QUERY_SCALARS.put("file_size", StandardBasicTypes.LONG);
		LIST_QUERY_SCALARS.put("description", StandardBasicTypes.STRING);
		LIST_QUERY_SCALARS.put("file_date", StandardBasicTypes.TIMESTAMP);
		LIST_QUERY_SCALARS.put("org_name", StandardBasicTypes.STRING);
		LIST_QUERY_SCALARS.put("expiretion_date", StandardBasicTypes.TIMESTAMP);
		LIST_QUERY_SCALARS.put("uploader", StandardBasicTypes.STRING);

		LIST_QUERY_SCALARS.put("files_fileid", StandardBasicTypes.LONG);
		LIST_QUERY_SCALARS.put("file_versions_id", StandardBasicTypes.LONG);
		LIST_QUERY_SCALARS.put("version", StandardBasicTypes.LONG);
		LIST_QUERY_SCALARS.put("checkout_date", StandardBasicTypes.TIMESTAMP);
		LIST_QUERY_SCALARS.put("checkin_date", StandardBasicTypes.TIMESTAMP);
		LIST_QUERY_SCALARS.put("checkout_user", StandardBasicTypes.STRING);
		LIST_QUERY_SCALARS.put("state", StandardBasicTypes.STRING);
		LIST_QUERY_SCALARS.put("replace_date", StandardBasicTypes.TIMESTAMP);
		LIST_QUERY_SCALARS.put("newest_fileid", StandardBasicTypes.LONG);
		LIST_QUERY_SCALARS.put("file_comment", StandardBasicTypes.STRING);
	}

	/**
	 * Tworzy nowy, pusty obiekt wyszukiwania dokumentów.
	 * 
	 * @param userName nazwa użytkownika który wykonuje zapytanie (wymagana dla sprawdzana praw do klasy)
	 * @param allRights uprawnienia na wszystkie dokumenty; gdy równe -651234, wyszukiwanie nie zostanie ograniczone do uprawnionych
	 */
	public DocumentSearch(String userName, long allRights)
	{
		this.user = userName;
		this.allRights = allRights;
		DecimalFormatSymbols decimalFormatSymbols =
				   DecimalFormatSymbols.getInstance(LocaleContextHolder.getLocale());
		decimalFormatSymbols.setDecimalSeparator(NumericUtils.getDecimalSeparator());
		decimalFormat = new DecimalFormat(
				"0.###################", decimalFormatSymbols);
	}

	/**
	 * Dodaje ograniczenie dokumentów do wybranej klasy dokumentów.
	 * 
	 * @param docClassId identyfikator klasy dokumentów
	 * @return this
	 */
	public DocumentSearch addDocClassRestriction(String docClassId)
	{
		VariableListForm[] variableListForm = new VariableListForm[1];
		VariableListForm docClassVariable = new VariableListForm();
		docClassVariable.setVarName("DocClassId");
		docClassVariable.setVarValue(docClassId);
		variableListForm[0] = docClassVariable;
		return addIndexes(variableListForm);
	}

	/**
	 * Dodaje indeksy do wyszukiwania dokumentów.
	 * 
	 * @param variableListForm tablica zawierające niezbędne parametry wyszukiwania indeksów.
	 *                         W pierwszym elemencie tablicy zawarte jest ID klasy dokumentów,
	 * 						   oraz pozostałe indeksy muszą należeć do tej klasy dokumentów.
	 * @return this, gdy udane lub null, gdy wystąpił błąd (np. nie dodano jako pierwszego elementu ID klasy dokumentów)
	 */
	public DocumentSearch addIndexes(VariableListForm[] variableListForm)
	{
		if(variableListForm == null || variableListForm.length <= 0
				|| variableListForm[0] == null
				|| variableListForm[0].VarName == null
				|| variableListForm[0].VarName.compareToIgnoreCase("DocClassId") != 0)
		{
			return null;
		}

		variables = variableListForm;
		try{
			docClassId = Long.parseLong(variables[0].getVarValue());
		}catch(Exception ex){}
		
		indexesTableName = String.format("pm_%s%d", columnNamePrefix, docClassId);

		buildSelect.append(String.format(" SELECT %s, %s, %s.*", pm_filesCols, pm_file_versionsCols, indexesTableName));
		
		buildFrom.append(String.format(" FROM pm_file_versions"
        								+ " JOIN pm_files ON pm_files.id=pm_file_versions.fileid"
        								+ " JOIN %1$s ON %1$s.fileid=pm_file_versions.newest_fileid",
        								indexesTableName) );

		String where = String.format(" WHERE 1=1");
		buildWhere.append(where);

		// dodaj jako deklaracji wyszukiwane kolumny z tabeli indeksów (pomijamy element 0 - przechowujący klasę dokumentu)
		for(int i = 1; i < variableListForm.length; ++i)
		{
			VariableListForm var = variableListForm[i];
			String name = var.getVarName();
			String type = var.getVarType();
			String id = var.getVarID();
			if(name == null || type == null || id == null)
				break;
			boolean showIndexInResults = var.getVarShow() != null && var.getVarShow().equalsIgnoreCase("on");
			final String columnName = String.format("%s%s", columnNamePrefix, id);
			if(showIndexInResults)
			{
				shownVariables.add(columnName);
			}
			buildWhere.append(DBUtils.createWhereClauseForIndex(var, columnName));
		}

		// sprawdzenie, czy są ograniczenia na ilość wyników na podstawie uprawnień do klasy
		if(allRights != Authorization.nCHECK_DISABLED)
		{
			log.info("Resolving DocClassConditionProtection");
			String rightsConditions = Authorization.GetDocClassConditionProtection(" ", user, String.valueOf(docClassId));
			buildWhere.append(rightsConditions);
		}
	
		resetQuery();
		return this;
	}

	/**
	 * Ogranicza wyniki wyszukiwania do wybranych dat wpadku.
	 * 
	 * @param startDate data od (włącznie)
	 * @param finishDate data do (włącznie)
	 * @param show czy pokazać daty wpadku w wynikach
	 * @return this
	 */
	public DocumentSearch addDates(String startDate, String finishDate, boolean show)
	{
		if(variables == null)
			return null;
		try
		{
			if (startDate != null && (!startDate.equals("")))
			{
				buildWhere.append(String.format(" AND pm_files.file_date>=%s", DBUtils.getDateQueryPart(startDate)));

			}
			if (finishDate != null && (!finishDate.equals("")))
			{
				buildWhere.append(String.format(" AND pm_files.file_date<=%s", DBUtils.getDateQueryPart(finishDate)));
			}

			if(show)
			{
				shownVariables.add("file_date");
			}
			resetQuery();
			return this;
		}
		catch (ParseException pe)
		{
			throw DBUtils.invalidDateFormatException(pe);
		}
	}

	/**
	 * Ogranicza wyniki wyszukiwania do wybranych dat pobrania dokumentu do edycji.
	 * 
	 * @param startDate data od (włącznie)
	 * @param finishDate data do (włącznie)
	 * @param show czy pokazać daty pobrania do edycji w wynikach
	 * @return this
	 */
	public DocumentSearch addCheckOutDates(String startDate, String finishDate, boolean show)
	{
		if(variables == null)
			return null;
		try
		{
			if (startDate != null && (!startDate.equals("")))
			{
				buildWhere.append(String.format(" AND pm_file_versions.checkout_date>=%s", DBUtils.getDateQueryPart(startDate)));
			}
			if (finishDate != null && (!finishDate.equals("")))
			{
				buildWhere.append(String.format(" AND pm_file_versions.checkout_date<=%s", DBUtils.getDateQueryPart(finishDate)));
			}

			if(show)
			{
				shownVariables.add("checkout_date");
			}
			resetQuery();
			return this;
		}
		catch (ParseException pe)
		{
			throw DBUtils.invalidDateFormatException(pe);
		}
	}

	/**
	 * Dodaje kryterium sortowania wyników wyszukiwania.
	 * 
	 * @param iSortOrderType kierunek sortowania
	 * @param iSortColumnNr numer zadeklarowanego indeksu względem sortowania
	 * @return this
	 */
	public DocumentSearch addOrder(int iSortOrderType, int iSortColumnNr)
	{
		if(variables == null)
			return null;

		if (iSortOrderType > 0 && iSortColumnNr > 0 && shownVariables.size() > iSortColumnNr - 2)
		{
			if(buildOrderBy.length() == 0)
				buildOrderBy.append("ORDER BY ");
			else
				buildOrderBy.append(", ");
	
			final String columnName = shownVariables.get(iSortColumnNr - 2);
			if("pm_file_versions.version".equals(columnName))
				sortByVersion = true;
			else if("file_date".equals(columnName))
				sortByDate = true;
				
			buildOrderBy.append( String.format("%s %s", columnName, (iSortOrderType==1)?"DESC":"ASC") );
		}
		resetQuery();
		return this;
	}

	/**
	 * Dodaje kryterium sortowania wyników wyszukiwania.
	 * 
	 * @param sortOrderType kierunek sortowania (jeíli chcemy sortować Ascending ustawiamy 0, jeśli Descending 1)
	 * @param sortColumnName nazwa kolumny po której chcemy sortować
	 * @return this
	 */
	public DocumentSearch addOrder(int sortOrderType, String sortColumnName)
	{
		if(variables == null)
			return null;
		
		if(sortByVersion && "pm_file_versions.version".equals(sortColumnName))
			return this;
		
		if(sortByDate && "pm_files.file_date".equals(sortColumnName))
			return this;
		
		if(buildOrderBy.length() == 0)
			buildOrderBy.append("ORDER BY ");
		else
			buildOrderBy.append(", ");
		
		buildOrderBy.append( String.format("%s %s", sortColumnName, (sortOrderType == 1)?"DESC":"ASC") );
		
		resetQuery();
		return this;
	}

	/**
	 * Ogranicza wyniki wyszukiwania do podanych wersji.
	 * 
	 * @param from wersja graniczna dolna
	 * @param to wersja graniczna górna
	 * @param showVersion czy wyświetlić wersję w wynikach
	 * @return this
	 */
	public DocumentSearch addBetweenVersions(String from, String to, boolean showVersion)
	{
		if(variables == null)
			return null;

		int iFrom = 0;
		int iTo = 0;
		try{
			iFrom = Integer.parseInt(from);
		} catch(Exception ex) {}
		try{
			iTo = Integer.parseInt(to);
		} catch(Exception ex) {}


		if ((iFrom > 1))
		{
			buildWhere.append(String.format(" AND pm_file_versions.version >= %d", iFrom));
		}
		if ((iTo > 0))
		{
			buildWhere.append(String.format(" AND pm_file_versions.version <= %d", iTo));
		}
		if(showVersion)
		{
			shownVariables.add("pm_file_versions.version");
		}

		resetQuery();
		return this;
	}

	/**
	 * Ogranicza wyniki do podanego autora pliku.
	 * 
	 * @param author fragment tekstu do wyszukania w autorze pliku
	 * @param showAuthor czy pokazać autora w wynikach
	 * @return this
	 */
	public DocumentSearch addAuthorRestriction(String author, boolean showAuthor)
	{
		if(variables == null)
			return null;

		if ((author != null) && (!author.equals("")))
		{
			String where = DBUtils.CreatWhereStatement("", "pm_files.uploader", author, true, false);
			buildWhere.append(where);
		}
		resetQuery();
		if(showAuthor)
		{
			shownVariables.add("uploader");
		}

		return this;
	}

	/**
	 * Ogranicza wyniki do podanego użytkownika przypisanego do pobrania do edycji.
	 * 
	 * @param user fragment tekstu do wyszukania w nazwie użytkownika
	 * @param showCheckOutUser czy pokazać użytkownika pobierającego do edycji w wynikach
	 * @return this
	 */
	public DocumentSearch addCheckOutUserRestriction(String user, boolean showCheckOutUser)
	{
		if(variables == null)
			return null;

		if ((user != null) && (!user.equals("")))
		{
			String where = DBUtils.CreatWhereStatement("", "pm_file_versions.checkout_user", user, true, false);
			buildWhere.append(where);
		}
		resetQuery();
		if(showCheckOutUser)
		{
			shownVariables.add("checkout_user");
		}

		return this;
	}

	/**
	 * Ogranicza wyniki do podanego komentarza.
	 * 
	 * @param comment fragment tekstu do wyszukania w komentarzu dokumentu
	 * @param showComment czy pokazać komentarz w wynikach
	 * @return this
	 */
	public DocumentSearch addCommentRestriction(String comment, boolean showComment)
	{
		if(variables == null)
			return null;

		if ((comment != null) && (!comment.equals("")))
		{
			String where = DBUtils.CreatWhereStatement("", "pm_file_versions.file_comment", comment, true, true);
			buildWhere.append(where);
		}
		resetQuery();
		if(showComment)
		{
			shownVariables.add("file_comment");
		}

		return this;
	}

	/**
	 * Ogranicza wyniki do plików o podanej nazwie oryginalnej pliku.
	 * 
	 * @param orgFileName fragment tekstu do wyszukania w nazwie oryginalnej pliku
	 * @param showOrgFileName czy pokazać nazwę oryginalnej pliku w wynikach
	 * @return this
	 */
	public DocumentSearch addOrgFileNameRestriction(String orgFileName, boolean showOrgFileName)
	{
		if(variables == null)
			return null;

		if ((orgFileName != null) && (!orgFileName.equals("")))
		{
			String where = DBUtils.CreatWhereStatement("", "pm_files.org_name", orgFileName, true, true);
			buildWhere.append(where);
		}
		resetQuery();
		if(showOrgFileName)
		{
			shownVariables.add("org_name");
		}

		return this;
	}

	/**
	 * Ogranicza wyniki do podanego statusu.
	 * 
	 * @param state status dokumentu (zdefiniowany w klasie FileVersions)
	 * @param showState czy pokazać nazwę statusu w wynikach
	 * @return this
	 */
	public DocumentSearch addDocumentStateRestriction(String state, boolean showState)
	{
		if(variables == null)
			return null;

		if( state != null )
		{
			if (state.compareToIgnoreCase(FileVersions.State.STATE_EDIT.toString()) == 0)
			{
				buildWhere.append(String.format(" AND pm_file_versions.state='%s'", FileVersions.State.STATE_EDIT));
			}
			else if (state.compareToIgnoreCase(FileVersions.State.STATE_READY.toString()) == 0)
			{
				buildWhere.append(String.format(" AND pm_file_versions.state='%s'", FileVersions.State.STATE_READY));
			}
		}
		resetQuery();
		if(showState)
		{
			shownVariables.add("state");
		}

		return this;
	}

	/**
	 * Ogranicza wyniki do tylko najnowszych wersji.
	 * 
	 * @return this
	 */
	public DocumentSearch addOnlyNewestRestriction()
	{
		if(variables == null)
			return null;

		buildWhere.append(" AND pm_file_versions.fileid=pm_file_versions.newest_fileid");

		resetQuery();
		return this;
	}
	
	/**
	 * Ogranicza wyniki wyszukiwania do wybranych dokumentów o podanych ID.
	 * Kolejność elementów jest ignorowana. Pusta lista oznacza brak wyników.
	 * 
	 * @param fileId ID dokumentów do wybrania (ID z tabeli pm_files)
	 * @return this
	 */
	public DocumentSearch addFileIdInRestriction(Long... fileId)
	{
		if(variables == null)
			return null;
	
		if( fileId.length > 0)
			buildWhere.append(" AND pm_files.id IN (" + StringUtils.join(fileId, ",")  + ")" );
		else
			noDocuments();
		
		resetQuery();
		return this;
	}
	
	/**
	 * Ogranicza wyniki wyszukiwania, aby zwrócona została informacja o braku rekordów.
	 * metoda count() zwróci wtedy 0; metoda list() zwróci pustą listę.
	 * 
	 * @return this
	 */
	public DocumentSearch noDocuments()
	{
		returnNoDocuments = true;
		return this;
	}

	/**
	 * Dodaje paginację do wyszukiwania dokumentów.
	 * Bieżąca strona = [offset + 1, offset + limit].
	 * 
	 * @param limit liczba elementów na stronie
	 * @param offset przesunięcie wyników
	 * @return this
	 */
	public DocumentSearch addLimitOffset(int limit, int offset)
	{
		if(variables == null)
			return null;
		
		this.limit = (limit > 0) ? limit : 0;
		this.offset = (offset > 0) ? offset : 0;
		
		resetQuery();
		return this;
	}
	
	/**
	 * Ogranicza wyniki do podanego Statusu przypisania dokumentu do procesu.
	 * 
	 * @param attachedToProcessStatus nazwa Statusu
	 * @param showAttachedStatus czy pokazać nazwę Statusu w wynikach
	 * @return this
	 */
	public DocumentSearch addAttachedToProcessStatusRestriction(String attachedToProcessStatus, Boolean showAttachedStatus)
	{
		if(variables == null)
			return null;

		if(attachedToProcessStatus != null)
		{
			if(attachedToProcessStatus.equalsIgnoreCase(DocumentAttachedToProcessStatus.ATTACHED.name())){
				buildWhere.append(" AND " + pm_activityDocStatus + " = 'ATTACHED'");
			}
			else if(attachedToProcessStatus.equalsIgnoreCase(DocumentAttachedToProcessStatus.NOT_ATTACHED.name())) {
				buildWhere.append(" AND " + pm_activityDocStatus + " = 'NOT_ATTACHED'");
			}
		}
		
		resetQuery();
		if(showAttachedStatus)
		{
			shownVariables.add("attached_status");
		}
		return this;
	}
	
	/**
	 * Dopisuje własne, niestandardowe, SQLowe zapytanie.
	 * Zapytanie to nie przejdzie przez żadną weryfikację.
	 * 
	 * @param sqlCondidion zaawansowane zapytanie SQLowe
	 * @return this
	 */
	public DocumentSearch addCustomRestriction(String sqlCondidion)
	{
		if(variables == null)
			return null;
		buildWhere.append(String.format(" AND (%s)", sqlCondidion));
		resetQuery();
		return this;
	}
	
	/**
	 * Czyści informację o uruchomionym zapytaniu.
	 */
	private void resetQuery()
	{
		if(countAll != -1)
		{
			countAll = -1;
			results = new ArrayList<ExtendedDocumentData>();
		}
	}
	
	/**
	 * Wykonuje zapytanie, jeśli wcześniej nie było uruchomione.
	 */
	private void execute()
	{
		if( returnNoDocuments )
		{
			resetQuery();
			countAll = 0;
			return;
		}
		
		try
		{
			TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session ->
			{
				if(queryingDocumentsCount)
					executeDocumentCount(session);
				else
					countAll = 0;

				if(queryingDocuments)
					executeDocumentSearch(session);
			});
		}
		catch (Exception e)
		{
			log.error("Problem z wykonywaniem polaczenia z baza danych", e);
		}
	}
	
	private void executeDocumentCount(Session session)
	{
		String countQuery = String.format("SELECT count(*) as count FROM (%s %s %s) sth", buildSelect, buildFrom, buildWhere);
		log.info(String.format("executing count query:\t%s", countQuery));

		SimpleQuery countSimpleQuery = new SimpleQuery(countQuery, COUNT_QUERY_SCALARS);
		countAll = (Integer)countSimpleQuery.uniqueResult(session);
	}
	
	private void executeDocumentSearch(Session session)
	{
		if(shownVariables.contains("attached_status")){
			tempQueryScalars.put("attached_status", StandardBasicTypes.STRING);
			appendSelectActivityDocStatus(buildSelect);
		}		
		
		String listQuery = String.format("%s %s %s %s", buildSelect, buildFrom, buildWhere, buildOrderBy);
		log.info(String.format("executing list query:\t%s", listQuery));
		Map<String, Type> scalars = new HashMap<String, Type>(LIST_QUERY_SCALARS);
		for ( int i = 1; i < variables.length; ++i)
		{
			VariableListForm 	var = variables[i];
			String 				name = var.getVarName();
			String 				type = var.getVarType();
			String 				id = var.getVarID();
			if(name == null || type == null || id == null)
				break;
			String indexColumnName = String.format("%s%s", columnNamePrefix, id);
			if (type.compareToIgnoreCase( "float" ) == 0)
				scalars.put(indexColumnName, StandardBasicTypes.DOUBLE);
			else if (type.compareToIgnoreCase( "integer" ) == 0)
				scalars.put(indexColumnName, StandardBasicTypes.LONG);
			else if (type.compareToIgnoreCase( "date" ) == 0 || type.compareToIgnoreCase( "dateTime" ) == 0)
				scalars.put(indexColumnName, StandardBasicTypes.TIMESTAMP);
			else if (type.compareToIgnoreCase( "boolean" ) == 0)
				scalars.put(indexColumnName, StandardBasicTypes.BOOLEAN);
			else
				scalars.put(indexColumnName, StandardBasicTypes.STRING);
		}
		scalars.putAll(tempQueryScalars);
		tempQueryScalars.clear();
		SimpleQuery listSimpleQuery = new SimpleQuery(listQuery, scalars);
		
		//zapytanie wykonywane z paginacją
		List< Map<String, Object> > resultSetList = listSimpleQuery.list(session, offset, limit);
		
		for(Map<String, Object> resultSet : resultSetList)
		{
			ExtendedDocumentData document = new ExtendedDocumentData(user);
			document.setLDocumentId((Long)resultSet.get("id"));
			document.setLDocClassId(docClassId);
			document.setSize((Long)resultSet.get("file_size"));
			document.setDescription((String)resultSet.get("description"));
			document.setDate((Date)resultSet.get("file_date"));
			document.setOrg_name((String)resultSet.get("org_name"));
			Date tmpDate = (Date)resultSet.get("expiretion_date");
			if(tmpDate != null)
				document.setSExpiretionDate(dateFormat.format(tmpDate.getTime()));
			else
				document.setSExpiretionDate("");
			tmpDate = (Date)resultSet.get("file_date");
			if(tmpDate != null)
				document.setSDocumentDate(dateFormat.format(tmpDate.getTime()));
			else
				document.setSDocumentDate("");
			document.setLDocumentRights(allRights);
			document.setOwner((String)resultSet.get("uploader"));
			
			String attachedStatus = (String)resultSet.get("attached_status");
			if(attachedStatus != null)
				document.setAttached_status(attachedStatus);
			
			FileVersions fileVersions = new FileVersions();
			fileVersions.setFileid((Long)resultSet.get("files_fileid"));
			Long fileVersionsId = (Long)resultSet.get("file_versions_id");
			if(fileVersionsId != null && fileVersionsId > 0)
			{
				fileVersions.setId(fileVersionsId);
				fileVersions.setParent_fileid(null);
				fileVersions.setVersion( (Long)resultSet.get("version") );
				fileVersions.setCheckout_date( (Date)resultSet.get("checkout_date") );
				fileVersions.setCheckin_date( (Date)resultSet.get("checkin_date") );
				fileVersions.setCheckout_user((String)resultSet.get("checkout_user"));
				fileVersions.setState((String) resultSet.get("state"));
				fileVersions.setReplace_date((Date)resultSet.get("replace_date"));
				fileVersions.setNewest_fileid((Long)resultSet.get("newest_fileid"));
				fileVersions.setComment((String)resultSet.get("file_comment"));
			}
			else
			{
				fileVersions.setVersion(1L);
				fileVersions.setState(null);
				fileVersions.setNewest_fileid(document.getLFileId());
			}
			document.setFileVersions(fileVersions);
			
			for ( int i = 1; i < variables.length; ++i)
			{
				VariableListForm 	var = variables[i];
				String 				name = var.getVarName();
				String 				type = var.getVarType();
				String 				id = var.getVarID();
				if(name == null || type == null || id == null)
					break;
				
				String value = "";
				final String indexColumnName = String.format("%s%s", columnNamePrefix, id);
				final Object idxValue =  resultSet.get(indexColumnName);
				if(idxValue != null)
				{
					if (type.compareToIgnoreCase( "float" ) == 0)
						value += decimalFormat.format( ((Double)resultSet.get(indexColumnName)) );
					else if (type.compareToIgnoreCase( "integer" ) == 0)
						value += (Long)resultSet.get(indexColumnName);
					else if (type.compareToIgnoreCase( "date" ) == 0)
					{
						Date date = (Date)resultSet.get(indexColumnName);
						value += (date == null) ? "" : onlyDateFormat.format(new Date(date.getTime()));
					}
					else if (type.compareToIgnoreCase( "dateTime" ) == 0)
					{
						Date date = (Date)resultSet.get(indexColumnName);
						value += (date == null) ? "" : dateFormat.format(new Date(date.getTime()));
					}
					else if (type.compareToIgnoreCase( "boolean" ) == 0)
					{
						value += getLocalizedNativeBooleanValue((Boolean) resultSet.get(indexColumnName));
					}
					else
						value += (String)resultSet.get(indexColumnName);
				}
				
				if( (var.getVarShow() != null) && (var.getVarShow().compareToIgnoreCase("on") == 0)  )
				{
					IndexData indexData = new IndexData(new Long(id), value);
					indexData.setName(name);
					document.getAlIndecies().add(indexData);
				}
			}
			
			results.add(document);
		}
	}
	
	private String getLocalizedNativeBooleanValue(Boolean booleanValueToLocalize){
		if(booleanValueToLocalize == Boolean.TRUE)
			return MessageHelper.getMessage("Tak");
		else if(booleanValueToLocalize == Boolean.FALSE)
			return MessageHelper.getMessage("Nie");
		
		return "";
	}
	
	/**
	 * Zwraca listę dokumentów wybranych przez dotychczas ustawione kryteria wyszukiwania,
	 * z uwzględnieniem limitów przekazanych przy metodzie addLimitOffset(int, int).
	 * 
	 * @return lista utworzonych dokumentów po wykonaniu zapytania
	 */
	public List<ExtendedDocumentData> list()
	{
		if(countAll == -1)
			execute();
		return results;
	}

	/**
	 * Zwraca liczbę dokumentów wybranych przez dotychczas ustawione kryteria wyszukiwania,
	 * bez uwzględniania limitów przekazanych przy metodzie addLimitOffset(int, int).
	 * 
	 * @return liczba dokumentów wybranych przez zapytanie
	 */
	public int count()
	{
		if(countAll == -1)
			execute();
		return countAll;
	}

	/**
	 * Znajduje ID najnowszych wersji dla plików o podanych ID.
	 * ID są traktowane jako: "ID w tabeli pm_files". Jeśli plik nie ma wpisu o najnowszej wersji,
	 * zwracane jest jego własne ID.
	 * Kolejność odpowiadających sobie elementów query != kolejność elementów oldFileIds!
	 * 
	 * @return lista ID najnowszych wersji, dla odpowiadających sobie starych ID z listy startowej
	 */
	public static List<Long> findFileIdsOfNewestVersions(List<Object> oldFileIds)
	{
		List<Long> newFileIds = new ArrayList<Long>(oldFileIds.size());
		if(oldFileIds.size() == 0)
			return newFileIds;

		// oczyszczenie z niepoprawnych wartości
		for(int i = 0; i < oldFileIds.size(); ++i)
		{
			Object obj = oldFileIds.get(i);
			long oldId = new Long(obj.toString());
			if(oldId <= 0)
			{
				oldFileIds.set(i, null);
			}
		}
		StringBuilder where = new StringBuilder();
		for(Object obj : oldFileIds)
		{
			if(obj != null)
				where.append( String.format("OR fileid=%s ", obj) );
		}
		if(where.length() == 0)
			return newFileIds;

		String query = String.format("SELECT pm_files.id, pm_file_versions.newest_fileid FROM pm_files"
							+ " LEFT OUTER JOIN pm_file_versions ON pm_files.id=pm_file_versions.fileid"
							+ " WHERE %s", where.substring(3));
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			connection = DBUtils.connectToDB();
			statement = connection.createStatement();
			log.info(String.format("executing query:\t%s", query));
			resultSet = statement.executeQuery(query);
			while (resultSet.next())
			{
				long fileId = resultSet.getLong(1);
				long newestFileId = resultSet.getLong(2);
				newFileIds.add(newestFileId > 0 ? newestFileId : fileId);
			}
		}
		catch (SQLException e)
		{
			log.error("Problem z polaczeniem z baza danych", e);
		}
		catch(Exception e)
		{
			log.error("Problem z wykonywaniem polaczenia z baza danych", e);
		}
		finally
		{
			if (resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch (SQLException e)
				{
					log.error("Problem z zamknieciem resultSet", e);
				}
				resultSet = null;
			}
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (SQLException e)
				{
					log.error("Problem z zamknieciem statement", e);
				}
				statement = null;
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (SQLException e)
				{
					log.error("Problem z zamknieciem polaczenia", e);
				}
				connection = null;
			}
		}
		return newFileIds;
	}


	/**
	 * Znajduje dokumenty o podanych ID we wszystkich podanych klasach dokumentów.
	 *
	 * @param varDocValue ID plików rozdzielone przecinkami
	 * @param processId nazwa procesu w którym odbywa się wyszukanie dokumentów
	 * @param activityId aktywność procesu w której odbywa się wyszukanie dokumentów
	 * @param sUserName nazwa uzytkownika wyszukującego dokumenty
	 * @param alDocClasses listy klas dokumentów
	 *
	 * @return lista zmiennych w procesie odpowiadających wyszukanym dokumentóm
	 */
	public static List<ActivityVariable> findDocumentsForProcess(String varDocValue,
			String processId, String activityId, String sUserName,
			List<DocClassTable> alDocClasses)
	{
		List<ActivityVariable> alFiles = new ArrayList<ActivityVariable>();

		// ==============================
		// Budowa kryterium dotyczącego ID plików
		// ==============================
		StringBuilder customRestrictionBuilder = new StringBuilder();
		for(String fileId : varDocValue.split(","))
		{
			if(!fileId.equals(""))
			{
				try
				{
					customRestrictionBuilder.append( String.format("OR pm_files.id=%d ", Long.parseLong(fileId.trim())) );
				}
				catch(NumberFormatException ex)
				{
					log.warn(String.format("Niepoprawne ID pliku: %s", fileId));
				}
			}
		}
		String customRestriction = ( customRestrictionBuilder.length() > 3 ?
									 customRestrictionBuilder.toString().substring(3) :
									 "1=0" );

		List<ExtendedDocumentData> searchResults = new ArrayList<ExtendedDocumentData>();
		// ==============================
		// Wyszukanie dokumentów
		// ==============================
		log.info("Wyszukiwanie dokumentow we wszystkich klasach...");
		for(DocClassTable docClassTable : alDocClasses)
		{
			final String docclassId = docClassTable.getId().toString();

			DocumentSearch search = new DocumentSearch(sUserName, Authorization.nCHECK_DISABLED);
			search = search.addDocClassRestriction(docclassId);
			search = search.addCustomRestriction(customRestriction);
			if( search.count() > 0 )
				searchResults.addAll( search.list() );
		}
		log.info( String.format("Zneleziono %d dokumentów", searchResults.size()) );

		// ==============================
		// Tworzenie listy wynikowej
		// ==============================
		
		for(ExtendedDocumentData document : searchResults)
		{

			ActivityVariable activityVar = new ActivityVariable();
			activityVar.setSProcessId(processId);
			activityVar.setSActivityId(activityId);

			UserService us = ServiceFactory.getUserService();
			activityVar.setSPerformer(us.getUser(sUserName).getFullName());
			activityVar.iID = document.getFileVersions().getFileid().intValue();
			
			if( document.isNewest() )
			{
				// już mamy najnowszą wersję dokumentu
				activityVar.setExtendedDocumentData(document);
			}
			else
			{
				// poprzez starą wersję dokumentu, pobierz jego najnowszą wersję
				FileVersionsManager manager = new FileVersionsManager();
				final Long fileId = document.getLFileId();
				final Long docClassId = document.getLDocClassId();
				final ExtendedDocumentData newestDocument = manager.findNewestVersion(fileId, sUserName, docClassId.toString());
				if(StringUtils.isEmpty(newestDocument.getDescription()))
				{
					// jeśli najnowszy dokument nie ma opisu, weź opis znalezionej wersji
					newestDocument.setDescription(document.getDescription());
				}
				activityVar.setExtendedDocumentData(newestDocument);
			}
			activityVar.m_sVariableName = activityVar.getExtendedDocumentData().getOrg_name();
			activityVar.m_sDescription = activityVar.getExtendedDocumentData().getDescription();
			if(activityVar.m_sDescription == null || activityVar.m_sDescription.equals(""))
				activityVar.m_sDescription = activityVar.getExtendedDocumentData().getLDocClassName();
			activityVar.m_sDate = activityVar.getExtendedDocumentData().getDate().toLocaleString();
			if(activityVar.getExtendedDocumentData().getOwner() == null)
				activityVar.m_sOwner = null;
			else
				activityVar.m_sOwner = us.getUser(activityVar.getExtendedDocumentData().getOwner()).getFullName();
			activityVar.m_sSize = Long.toString(activityVar.getExtendedDocumentData().getSize());

			activityVar.getExtendedDocumentData().setSProcessId(processId);
			activityVar.getExtendedDocumentData().setSActivityId(activityId);

			alFiles.add(activityVar);
		}

		return alFiles;
	}

	/**
	 * Tworzy obiekty wyszukiwania
	 * @param searchVariableForm formularz zawierający dane o wyszukiwaniu
	 */
	public static DocumentSearch buildFromDynaForm(DynaActionForm searchVariableForm,
			String sUserName, long lAllRights, int iSortOrderType,
			int iSortColumnNr, int iPageSize, int iOffset, boolean bExport,
			List<String[]> shownAdditionalNames)
	{
		return buildFromDynaForm(searchVariableForm.getMap(), sUserName, lAllRights, iSortOrderType, iSortColumnNr, iPageSize, iOffset, bExport, shownAdditionalNames );
	}
	/**
	 * Tworzy obiekty wyszukiwania
	 * @param searchVariableForm mapa zawierająca dane o wyszukiwaniu
	 */
	public static DocumentSearch buildFromDynaForm(Map<String, Object> searchVariableForm,
			String sUserName, long lAllRights, int iSortOrderType,
			int iSortColumnNr, int iPageSize, int iOffset, boolean bExport,
			List<String[]> shownAdditionalNames)
	{
		boolean versionRestricion;
		DocumentSearch documentSearch = new DocumentSearch(sUserName, lAllRights);
		VariableListForm[] variableListForm = (VariableListForm[])searchVariableForm.get("lines");
		documentSearch = documentSearch.addIndexes(variableListForm);

		I18N oMessage = new I18N(LocaleContextHolder.getLocale());
		String sDateStart = (String)searchVariableForm.get("dateStart");
		String sDateFinish = (String)searchVariableForm.get("dateFinish");
		boolean showDate = "on".compareToIgnoreCase( (String)searchVariableForm.get("showDate") ) == 0;
		if(showDate)
			shownAdditionalNames.add( new String[]{"date", oMessage.getString("Data")});
		documentSearch =  documentSearch.addDates(sDateStart, sDateFinish, showDate);

		String author = (String)searchVariableForm.get("author");
		boolean showAuthor = "on".compareToIgnoreCase( (String)searchVariableForm.get("showAuthor") ) == 0;
		if(showAuthor)
			shownAdditionalNames.add( new String[]{"owner", oMessage.getString("Wlasciciel")} );
		documentSearch =  documentSearch.addAuthorRestriction(author, showAuthor);

		String versionFrom = (String)searchVariableForm.get("versionFrom");
		String versionTo = (String)searchVariableForm.get("versionTo");
		versionRestricion = true;
		if(StringUtils.isEmpty(versionFrom) && StringUtils.isEmpty(versionTo))
			versionRestricion = false;

		boolean showVersion = "on".compareToIgnoreCase( (String)searchVariableForm.get("showVersion") ) == 0;
		if(showVersion)
			shownAdditionalNames.add( new String[]{"fileVersions.version", oMessage.getString("Wersja")} );
		documentSearch = documentSearch.addBetweenVersions(versionFrom, versionTo, showVersion);

		String state = (String)searchVariableForm.get("documentState");
		boolean showDocumentState = "on".compareToIgnoreCase( (String)searchVariableForm.get("showDocumentState") ) == 0;
		if(showDocumentState)
			shownAdditionalNames.add( new String[]{"state", oMessage.getString("Stan")} );
		documentSearch.addDocumentStateRestriction(state, showDocumentState);

		String checkoutDateFrom = (String)searchVariableForm.get("checkoutDateFrom");
		String checkoutDateTo = (String)searchVariableForm.get("checkoutDateTo");
		boolean showCheckoutDate = "on".compareToIgnoreCase( (String)searchVariableForm.get("showCheckoutDate") ) == 0;
		if(showCheckoutDate)
			shownAdditionalNames.add( new String[]{"fileVersions.checkout_date", oMessage.getString("Data_pobrania_do_zmiany")} );
		documentSearch.addCheckOutDates(checkoutDateFrom, checkoutDateTo, showCheckoutDate);

		String checkOutUser = (String)searchVariableForm.get("checkOutUser");
		boolean showCheckOutUser = "on".compareToIgnoreCase( (String)searchVariableForm.get("showCheckOutUser") ) == 0;
		if(showCheckOutUser)
			shownAdditionalNames.add( new String[]{"fileVersions.checkout_user", oMessage.getString("Uzytkownik_ktory_pobieral_do_zmiany")} );
		documentSearch.addCheckOutUserRestriction(checkOutUser, showCheckOutUser);

		String comment = (String)searchVariableForm.get("comment");
		boolean showComment = "on".compareToIgnoreCase( (String)searchVariableForm.get("showComment") ) == 0;
		if(showComment)
			shownAdditionalNames.add( new String[]{"fileVersions.comment", oMessage.getString("Komentarz")} );
		documentSearch.addCommentRestriction(comment, showComment);

		String orgFileName = (String)searchVariableForm.get("orgFileName");
		boolean showOrgFileName = "on".compareToIgnoreCase( (String)searchVariableForm.get("showOrgFileName") ) == 0;
		if(showOrgFileName)
			shownAdditionalNames.add( new String[]{"org_name", oMessage.getString("Nazwa_pliku")} );
		documentSearch.addOrgFileNameRestriction(orgFileName, showOrgFileName);
		
		String attachedToProcessStatus = (String)searchVariableForm.get("attachedStatus");
		boolean showAttachedStatus = "on".compareToIgnoreCase( (String)searchVariableForm.get("showAttachedStatus") ) == 0;
		if(!attachedToProcessStatus.equalsIgnoreCase("ALL")){
			documentSearch.tempQueryScalars.put("attached_status", StandardBasicTypes.STRING);
			documentSearch.buildSelect = documentSearch.appendSelectActivityDocStatus(documentSearch.buildSelect);
		}
		if(showAttachedStatus)
			shownAdditionalNames.add( new String[]{"attached_status", oMessage.getString("Status_podlaczenia_do_procesu")} );
		documentSearch.addAttachedToProcessStatusRestriction(attachedToProcessStatus, showAttachedStatus);

		String showAllVersions = (String)searchVariableForm.get("showAllVersions");
		if( ((showAllVersions == null) || (showAllVersions.compareToIgnoreCase("on") != 0))
				&& (!versionRestricion))
			documentSearch =  documentSearch.addOnlyNewestRestriction();

		documentSearch = documentSearch.addOrder(iSortOrderType, iSortColumnNr);
		if(bExport == false)
			documentSearch = documentSearch.addLimitOffset(iPageSize, iOffset);
		return documentSearch;
	}
	
	/**
	 * Dopisuje do części SELECT kolumnę statusu podłączenia do procesu, jeśli jej jeszcze nie ma.
	 */
	private StringBuilder appendSelectActivityDocStatus(StringBuilder buildSelect){
		if(!buildSelect.toString().contains(pm_activityDocStatus)){
			buildSelect.append(String.format(", %s", pm_activityDocStatus));
		}
		return buildSelect;
	}
	
	/**
	 * Znajduje ostatnie wersje dokumentów spełniających podane kryteria.
	 * 
	 * @param user nazwa uzytkownika wyszukującego dokumenty
	 * @param rights uprawnienia do wyszukiwania
	 * @param docClassId klasa dokumentów do wyszukania
	 * @param indexes nazwy indeksów wraz z ich wartościami do wyszukania (key="indexName",value="indexValue")
	 * 
	 * @return zapytanie które ogranicza wyszukane dokumenty do ostatnich wersji, które spełniają dane kryteria
	 */
	public static DocumentSearch buildFromIndexesMap(String user, long rights, String docClassId, Map<String,Object> indexes)
	{
		DocumentSearch documentSearch = new DocumentSearch(user, rights);
		List<VariableListForm> variables = new ArrayList<VariableListForm>(indexes.size()+1);
		VariableListForm firstVar = new VariableListForm();
		firstVar.setVarName("docClassId");
		firstVar.setVarValue(docClassId);
		variables.add(firstVar);
		
		for(String name : indexes.keySet())
		{
			VariableListForm var = new VariableListForm();
			var.setVarID( name );
			var.setVarName(name);
			String value = NativeDatabase.getQueryString(indexes.get(name));
			final DocumentClassIndexFinder dcis = FinderFactory.getDocumentClassIndexFinder();
			IndexType indexType = dcis.get(new Long(name)).getType();
			if ((indexType) != null && (indexType == IndexType.DOUBLE ||
					indexType == IndexType.LONG || indexType == IndexType.DATE ||
					indexType == IndexType.BOOLEAN) && (value.equals("''")))
				value = "null";
			var.setVarValue(value);
			var.setVarType("custom");
			var.setVarShow("on");
			var.setVarOperator("=");
			variables.add(var);
		}
		
		VariableListForm[] varsArray = new VariableListForm[variables.size()];
		documentSearch = documentSearch.addIndexes(variables.toArray(varsArray));
		documentSearch = documentSearch.addOnlyNewestRestriction();
		return documentSearch;
	}
	
	/**
	 * Zwraca nazwę tabeli indeksów tej klasy dokumentów (zawiera prefiks "pm_").
	 * Powinien być wykorzystany tylko do zaawansowanych zapytań SQLowych.
	 * 
	 * @return nazwa tabeli indeksów
	 */
	public String getIndexesTableName()
	{
		return indexesTableName;
	}
}
