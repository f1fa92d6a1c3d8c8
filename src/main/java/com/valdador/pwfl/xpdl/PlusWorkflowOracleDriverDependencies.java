/*
 * Plugs into DODS as the driver-dependency handler for Oracle BLOB columns. It reports that blob
 * access needs special handling. It writes a byte array into an existing row's BLOB by selecting
 * that row FOR UPDATE and streaming the bytes in chunks of the BLOB's own chunk size. It also
 * reads a whole BLOB column back into a byte array. The row lock taken for writing lasts until the
 * connection's transaction ends, and this class neither commits nor rolls back.
 */
package com.valdador.pwfl.xpdl;

import com.lutris.appserver.server.sql.DBConnection;
import com.lutris.dods.builder.generator.query.RDBColumn;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;

import org.enhydra.dods.DriverDependencies;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlusWorkflowOracleDriverDependencies implements DriverDependencies {

    private static final Logger log = LoggerFactory
            .getLogger(PlusWorkflowOracleDriverDependencies.class);

    @Override
    public boolean isBlobAccessSpecial() {
        return true;
    }

    @Override
    public void insertBlob(DBConnection conn, byte[] cont, RDBColumn primary,
            RDBColumn column, String handle) throws SQLException {
        // Null content writes nothing, and the blob already stored in the row stays as it was.
        if (null != cont) {
            PreparedStatement statement = null;
            PreparedStatement extraStatement = null;
            ResultSet rs = null;
            BLOB blob = null;
            InputStream in = null;
            OutputStream out = null;

            try {
                // lock the row and fetch its blob for writing
                statement = conn
                        .getConnection()
                        .prepareStatement(
                                "select " + column.getColumnName() + " from "
                                        + column.getTableName() + " where "
                                        + primary.getColumnName() + " = " + handle
                                        + " FOR UPDATE");

                rs = statement.executeQuery();
                // Only the first row returned for the handle is used. The column must already hold
                // a blob, for example an empty one, since getBlob yields null for SQL NULL.
                rs.next();

                // blob must be returned by the statement
                //
                blob = (BLOB) rs.getBlob(1);

                in = new BufferedInputStream(new ByteArrayInputStream(cont));

                out = blob.getBinaryOutputStream();
                // The buffer matches the blob's preferred chunk size. For example, with a chunk
                // size of 4096 and 10000 bytes of content, the loop writes 4096, 4096, then 1808
                // bytes.
                int chunk = blob.getChunkSize();
                byte[] buffer = new byte[chunk];

                boolean flag = true;
                // Reading the in-memory array ends with -1 once every byte of the content has been
                // copied.
                for (int length = 0; (length = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, length);
                }

                // The blob's reported length is compared with the content length, and the explicit
                // flush runs only when they differ. The stream is closed right after in both
                // cases.
                if (blob.length() != cont.length) {
                    out.flush();
                }
                out.close();
                // Clearing the reference keeps the finally block from closing the stream a second
                // time.
                out = null;
            } catch (IOException e) {
                // Stream errors are wrapped with their cause kept, so callers only ever see the
                // declared SQLException.
                throw new SQLException("tweak failure", e);
            } finally {
                // Resources are closed in reverse order of opening; a close failure does not stop
                // the remaining closes.
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    // failures while releasing resources are ignored
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                    // failures while releasing resources are ignored
                }
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception e) {
                    // failures while releasing resources are ignored
                }
                try {
                    if (statement != null) {
                        statement.close();
                    }
                } catch (Exception e) {
                    // failures while releasing resources are ignored
                }
                try {
                    if (extraStatement != null) {
                        extraStatement.close();
                    }
                } catch (Exception e) {
                    // failures while releasing resources are ignored
                }
            }
        }
    }

    @Override
    public byte[] readBlob(ResultSet rs, String colName) throws SQLException {
        // The cast requires the driver to return its own Oracle BLOB type for this column.
        BLOB blob = (BLOB) rs.getBlob(colName);
        byte[] cont;

        // SQL NULL gives null. Otherwise the whole content is read from position 1, because JDBC
        // blob positions start at 1. The length is narrowed to int to size a single Java array.
        cont = null == blob ? null : blob.getBytes(1, (int) blob.length());
        return cont;
    }

}
