/*
 * DODS data object for one pm_activity_document row, linking a file, its version and a process for
 * a user, optionally with an activity. Only inserts are supported. getInsertStatement builds an
 * INSERT for the current database type and binds the fields. Delete and update statements return
 * null. The object id is allocated from the DODS database manager at construction. procId and
 * actId are not constructor arguments: procId must be set before an insert, while actId is
 * optional and adds the activity column.
 */
package com.valdador.pwfl.shark;

import com.lutris.appserver.server.sql.CoreDO;
import com.lutris.appserver.server.sql.DBConnection;
import com.lutris.appserver.server.sql.DatabaseManagerException;
import com.lutris.appserver.server.sql.ObjectId;
import com.lutris.appserver.server.sql.ObjectIdException;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.apache.log4j.Logger;
import org.enhydra.dods.DODS;

public class ActivityDocumentDo extends CoreDO {

	private static final long serialVersionUID = 1L;

	@Getter
	@Setter
	private String processId;

	@Getter
	@Setter
	private String activityId;

	@Getter
	@Setter
	private Long userId;

	@Getter
	@Setter
	private Long fileId;

	@Getter
	@Setter
	private Long fileVersionId;

	@Getter
	@Setter
	private Long procId;

	@Getter
	@Setter
	private Long actId;

	@Getter
	@Setter
	private boolean addedHere;

	/**
	 * Backing field for get_OId and set_OId, set once by the constructor.
	 */
	private ObjectId objectId;

	@Getter
	@Setter
	private Date date;
	private static Logger log = Logger.getLogger(ActivityDocumentDo.class);

	public ActivityDocumentDo(String processId, String activityId, Long userId, Long fileId,
			Long fileVersionId, Date date, boolean addedHere) throws ObjectIdException, DatabaseManagerException {
		// Allocates an object id first; allocation failure surfaces as ObjectIdException or
		// DatabaseManagerException and no fields are set.
		set_OId(DODS.getDatabaseManager().allocateObjectId());
		this.processId = processId;
		this.activityId = activityId;
		this.userId = userId;
		this.fileId = fileId;
		this.fileVersionId = fileVersionId;
		this.addedHere = addedHere;
		this.date=date;
	}

	public ObjectId get_OId() {
		return objectId;
	}

	public void set_OId(ObjectId oid) {
		objectId = oid;
	}

	public void dumpData(boolean verbose) {
	}

	public PreparedStatement getDeleteStatement(DBConnection con) throws SQLException {
		return null;
	}

	public PreparedStatement getInsertStatement(DBConnection con) throws SQLException {
		log.info("Dodawanie rekordu do pm_activity_document: " + this);
		String sql = buildInsertQuery();
		log.info("Wykonuje zapytanie: "+sql);
		// Binding order must match the column list: fileId to fileid, procId to process, userId to
		// userid, fileVersionId to version, then addedhere and date. processId and activityId are
		// not written. fileId, procId, userId, fileVersionId and date must be non-null, because
		// unboxing or date.getTime() would throw.
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setLong(1, fileId);
		ps.setLong(2, procId);
		ps.setLong(3, userId);
		ps.setLong(4, fileVersionId);
		ps.setBoolean(5, addedHere);
		ps.setTimestamp(6, new Timestamp(date.getTime()));
		// Parameter 7 is bound only when actId is set, matching the extra column and placeholder
		// added by buildInsertQuery.
		if(actId != null) {
			ps.setLong(7, actId);
		}
		return ps;
	}

	private String buildInsertQuery() {
		// MSSQL and DB2 omit the id column. PostgreSQL and Oracle fill it from
		// pm_activity_document_id_seq. DB2 and Oracle quote "date". Example: PostgreSQL with actId
		// set lists id, six columns and activity, with the sequence call followed by seven
		// placeholders.
		if(NativeSqlUtils.getDatabaseType() == DatabaseType.MSSQL) {
			String sql = "INSERT INTO pm_activity_document (fileid,process,userid,version,addedhere,date";
			if(actId != null) {sql += ",activity";}
			sql += ") ";

			sql += "values ( ";
			sql +="?,?,?,?,?,?";
			if(actId != null) {sql += ",?";}
			sql += ")";
			return sql;
		}else if(NativeSqlUtils.getDatabaseType() == DatabaseType.PostgreSQL){
			String sql = "INSERT INTO pm_activity_document (id,fileid,process,userid,version,addedhere,date ";
			if(actId != null) {sql += ",activity";}
			sql += ") ";

			sql += "values ( (select nextval('pm_activity_document_id_seq')) , ";
			sql +="?,?,?,?,?,?";
			if(actId != null) {sql += ",?";}
			sql += ")";

			return sql;
		}else if(NativeSqlUtils.getDatabaseType() == DatabaseType.DB2 ||
				NativeSqlUtils.getDatabaseType() == DatabaseType.DB2AS400 ) {
			String sql = "INSERT INTO pm_activity_document (fileid,process,userid,version,addedhere,\"date\" ";
			if(actId != null) {sql += ",activity";}
			sql += ") ";

			sql += "values ( ";
			sql +="?,?,?,?,?,?";
			if(actId != null) {sql += ",?";}
			sql += ")";
			return sql;
		}else if (NativeSqlUtils.getDatabaseType() == DatabaseType.Oracle){
			String sql = "INSERT INTO pm_activity_document (id,fileid,process,userid,version,addedhere,\"date\" ";
			if(actId != null) {sql += ",activity";}
			sql += ") ";

			sql += "values ( pm_activity_document_id_seq.NEXTVAL , ";
			sql +="?,?,?,?,?,?";
			if(actId != null) {sql += ",?";}
			sql += ")";

			return sql;
		}else {
			// Any other database type fails here, so inserts are unavailable there.
			throw new ServiceException("Nieobsługiwany typ bazy danych: "+NativeSqlUtils.getDatabaseType());
	}
	}

	public PreparedStatement getUpdateStatement(DBConnection con) throws SQLException {
		return null;
	}

	/**
	 * Omits date and addedHere, so those fields are absent from the insert log line.
	 */
	@Override
	public String toString() {
		return "ActivityDocumentDo [processId=" + processId + ", activityId="
				+ activityId + ", userId=" + userId
				+ ", fileId=" + fileId
				+ ", fileVersionId=" + fileVersionId
				+ ", procId=" + procId + ", actId=" + actId +  "]";
	}
}
